package galnofen.android.takeover;

import galnofen.android.GalnofenException;

/**
 * The top level exception for takeovers. All takeover specific exceptions
 * inherit from this class.
 * 
 */
public class TakeoverException extends GalnofenException {

    /**
     * Protected, so instances come only from this package or subclasses; callers catch them.
     */
    protected TakeoverException(String detailMessage) {
        super(detailMessage);
    }

    protected TakeoverException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
