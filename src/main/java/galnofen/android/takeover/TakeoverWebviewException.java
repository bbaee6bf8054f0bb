package galnofen.android.takeover;

/**
 * The top level exception for takeover webview errors. All webview specific
 * exceptions inherit from this class.
 * 
 */
public class TakeoverWebviewException extends TakeoverException {

    /**
     * Catching this type covers every webview subclass in this package.
     */
    protected TakeoverWebviewException(String detailMessage) {
        super(detailMessage);
    }

    protected TakeoverWebviewException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
