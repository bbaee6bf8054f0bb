/*
 * VirtualGoodsException subtype that RestoreNotSupportedException extends, so catching it also
 * catches that case; constructors forward message and optional cause.
 */
package galnofen.android.virtualgood;

public class RestoreFailedException extends VirtualGoodsException {

    protected RestoreFailedException(String detailMessage) {
        super(detailMessage);
    }

    protected RestoreFailedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
