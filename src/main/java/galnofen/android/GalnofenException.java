package galnofen.android;

/**
 * The top level exception of Galnofen. Every error the SDK reports, thrown or
 * handed to a {@link Callback}, is a <code>GalnofenException</code>.
 */
public class GalnofenException extends Exception {

    protected GalnofenException(String detailMessage) {
        super(detailMessage);
    }

    protected GalnofenException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
