/*
 * VirtualGoodsException subtype built only within this package or subclasses, forwarding message
 * and optional cause.
 */
package galnofen.android.virtualgood;

public class PurchaseFailedException extends VirtualGoodsException {

    protected PurchaseFailedException(String detailMessage) {
        super(detailMessage);
    }

    protected PurchaseFailedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
