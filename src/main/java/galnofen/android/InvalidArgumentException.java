package galnofen.android;

/**
 * Thrown when an argument is not valid.
 */
public class InvalidArgumentException extends GalnofenException {

    protected InvalidArgumentException(String detailMessage) {
        super(detailMessage);
    }

    protected InvalidArgumentException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
