package galnofen.android.takeover;

/**
 * An error occurred when attempting to load the custom view.
 */
public class TakeoverCustomViewLoadException extends TakeoverException {

    protected TakeoverCustomViewLoadException(String detailMessage) {
        super(detailMessage);
    }

    protected TakeoverCustomViewLoadException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
