/*
 * Wraps a failed billing call as a checked exception; the constructor builds an IabResult from the
 * same response code and message, so callers read the code back through getResult().
 */
package galnofen.android.iap.google.impl.util;

/**
 * A failed in-app billing operation, carrying its IabResult.
 */
public class IabException extends Exception {

    private final IabResult mResult;

    public IabException(int response, String message) {
        this(response, message, null);
    }

    public IabException(int response, String message, Exception cause) {
        super(message, cause);
        mResult = new IabResult(response, message);
    }

    public IabResult getResult() {
        return mResult;
    }
}
