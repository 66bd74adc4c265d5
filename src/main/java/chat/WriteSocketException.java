package chat;

import java.net.SocketException;

class WriteSocketException extends SocketException {

    private static final long serialVersionUID = 2576L;

    WriteSocketException() {
        super();
    }

    /**
     *  Construye una SocketException con una cadena.
     */
    WriteSocketException(String msg) {
        super(msg);
    }
}
