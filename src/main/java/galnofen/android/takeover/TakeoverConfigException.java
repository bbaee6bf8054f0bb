package galnofen.android.takeover;

/**
 * Signals that a takeover configuration error has occurred.
 * 
 */
public class TakeoverConfigException extends TakeoverException {

    /**
     * Protected, so only this package and subclasses can raise it.
     */
    protected TakeoverConfigException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Keeps the underlying cause attached for callers that unwrap it.
     */
    protected TakeoverConfigException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
