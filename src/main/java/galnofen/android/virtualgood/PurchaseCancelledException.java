/*
 * VirtualGoodsException subtype; its two protected constructors differ only in whether a cause is
 * forwarded.
 */
package galnofen.android.virtualgood;

public class PurchaseCancelledException extends VirtualGoodsException {

    protected PurchaseCancelledException(String detailMessage) {
        super(detailMessage);
    }

    protected PurchaseCancelledException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
