package galnofen.android.takeover;

/**
 * Signals that an exception has occurred when the API failed.
 * 
 */
public class TakeoverWebviewApiFailedException extends TakeoverWebviewException {

    /**
     * Caught as TakeoverWebviewException or TakeoverException as well.
     */
    protected TakeoverWebviewApiFailedException(String detailMessage) {
        super(detailMessage);
    }

    protected TakeoverWebviewApiFailedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
