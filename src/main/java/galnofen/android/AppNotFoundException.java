package galnofen.android;

/**
 * Thrown when an app cannot be found.
 */
public class AppNotFoundException extends GalnofenException {

    protected AppNotFoundException(String detailMessage) {
        super(detailMessage);
    }

    protected AppNotFoundException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
