package galnofen.android;

/**
 * Thrown when the server denies the application access.
 */
public class AccessDeniedException extends GalnofenException {

    protected AccessDeniedException(String detailMessage) {
        super(detailMessage);
    }

    protected AccessDeniedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
