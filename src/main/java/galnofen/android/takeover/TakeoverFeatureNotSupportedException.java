package galnofen.android.takeover;

/**
 * Signals that an exception has occurred using a feature that is not supported
 * by the current version of the SDK.
 * 
 */
public class TakeoverFeatureNotSupportedException extends TakeoverException {

    /**
     * Protected, so only this package and subclasses can raise it.
     */
    protected TakeoverFeatureNotSupportedException(String detailMessage) {
        super(detailMessage);
    }

    protected TakeoverFeatureNotSupportedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
