package galnofen.android;

/**
 * Thrown when a command is executed with missing arguments or more than once.
 */
public class IllegalCommandStateException extends GalnofenException {

    protected IllegalCommandStateException(String detailMessage) {
        super(detailMessage);
    }

    protected IllegalCommandStateException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
