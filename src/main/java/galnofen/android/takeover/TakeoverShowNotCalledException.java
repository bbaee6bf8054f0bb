/*
 * Takeover exception whose two protected constructors, message-only and message-with-cause, pass
 * straight to TakeoverException.
 */
package galnofen.android.takeover;

public class TakeoverShowNotCalledException extends TakeoverException {

    protected TakeoverShowNotCalledException(String detailMessage) {
        super(detailMessage);
    }

    protected TakeoverShowNotCalledException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
