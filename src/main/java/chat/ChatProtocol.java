package chat;

import java.io.Serializable;
import java.util.Vector;

public class ChatProtocol implements Serializable {

    public static final byte NICK = 0;
    public static final byte PRIV = NICK + 1;
    public static final byte TEXT = PRIV + 1;
    public static final byte EXIT = TEXT + 1;
    public static final byte LIST = EXIT + 1;
    public static final byte IN = LIST + 1;
    public static final byte OUT = IN + 1;
    public static final byte PRIVACK = OUT + 1;
    public static final byte EXT = PRIVACK + 1;
    public static final byte PRIVNACK = EXT + 1;

    private byte tipo;
    private Vector<String> v = new Vector<String>();
    private Object o = null;

    public Object getO() {
        return o;
    }

    public byte getTipo() {
        return tipo;
    }

    public Vector<String> getV() {
        return v;
    }

    public ChatProtocol(byte tipo) throws InvalidMessageException {
        if (tipo != ChatProtocol.LIST && tipo != ChatProtocol.EXIT) {
            throw new InvalidMessageException();
        }
        this.tipo = tipo;
    }

    public ChatProtocol(byte tipo, String nick) throws InvalidMessageException {
        if (tipo != ChatProtocol.NICK && tipo != ChatProtocol.TEXT && tipo != ChatProtocol.IN && tipo != ChatProtocol.OUT && tipo != ChatProtocol.PRIV) {
            throw new InvalidMessageException();
        }
        this.tipo = tipo;
        v.add(nick);
    }

    public ChatProtocol(byte tipo, String nick, String partner) throws InvalidMessageException {
        if (tipo != ChatProtocol.PRIV && tipo != ChatProtocol.PRIVACK && tipo != ChatProtocol.PRIVNACK) {
            throw new InvalidMessageException();
        }
        this.tipo = tipo;
        v.add(nick);
        v.add(partner);
    }

    public ChatProtocol(byte tipo, Vector<String> v) throws InvalidMessageException {
        if (tipo != ChatProtocol.LIST) {
            throw new InvalidMessageException();
        }
        this.tipo = tipo;
        this.v = v;
    }

    public ChatProtocol(byte tipo, Object o) throws InvalidMessageException {
        if (tipo != ChatProtocol.EXT) {
            throw new InvalidMessageException();
        }
        this.tipo = tipo;
        this.o = o;
    }

}
