/*
 * Extends RestoreFailedException, so any handler for restore failures also receives it; protected
 * constructors forward message and optional cause.
 */
package galnofen.android.virtualgood;

public class RestoreNotSupportedException extends RestoreFailedException {

    protected RestoreNotSupportedException(String detailMessage) {
        super(detailMessage);
    }

    protected RestoreNotSupportedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
