package galnofen.android.takeover;

/**
 * Signals that the url can't be open inside the takeover.
 */
public class TakeoverOpenInExternalBrowserException extends TakeoverException {

    /**
     * Protected, so only this package and subclasses can raise it.
     */
    protected TakeoverOpenInExternalBrowserException(String detailMessage) {
        super(detailMessage);
    }

    protected TakeoverOpenInExternalBrowserException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
