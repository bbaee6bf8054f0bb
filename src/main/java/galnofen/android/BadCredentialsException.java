package galnofen.android;

/**
 * Thrown when the server rejects the application's credentials.
 */
public class BadCredentialsException extends AccessDeniedException {

    protected BadCredentialsException(String detailMessage) {
        super(detailMessage);
    }

    protected BadCredentialsException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
