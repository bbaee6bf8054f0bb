package galnofen.android;

/**
 * Thrown when the server has banned the application.
 */
public class AccessBannedException extends AccessDeniedException {

    protected AccessBannedException(String detailMessage) {
        super(detailMessage);
    }

    protected AccessBannedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
