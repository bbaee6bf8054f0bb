package galnofen.android.takeover;

/**
 * Signals that an exception has occurred where an API called failed because it
 * encountered missing resources.
 * 
 */
public class TakeoverWebviewApiResourcesMissingException extends TakeoverWebviewException {

    /**
     * Protected, so only this package and subclasses can raise it.
     */
    protected TakeoverWebviewApiResourcesMissingException(String detailMessage) {
        super(detailMessage);
    }

    protected TakeoverWebviewApiResourcesMissingException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
