/*
 * Separate VirtualGoodsException type so handlers can branch on it; protected constructors pass
 * message and optional cause through.
 */
package galnofen.android.virtualgood;

public class PurchaseDeferredException extends VirtualGoodsException {

    protected PurchaseDeferredException(String detailMessage) {
        super(detailMessage);
    }

    protected PurchaseDeferredException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
