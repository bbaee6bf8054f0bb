package galnofen.android.takeover;

/**
 * Signals that an exception has occurred when calling an unknown method.
 * 
 */
public class TakeoverWebviewUnknownMethodException extends TakeoverWebviewException {

    /**
     * Protected, so only this package and subclasses can raise it.
     */
    protected TakeoverWebviewUnknownMethodException(String detailMessage) {
        super(detailMessage);
    }

    protected TakeoverWebviewUnknownMethodException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
