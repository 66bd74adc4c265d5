package chat;

public class InvalidMessageException extends Exception {

	public InvalidMessageException() {
        super();
	}

}
