/*
 * Distinct VirtualGoodsException subtype; both protected constructors forward the detail message,
 * and optionally a cause, unchanged to the parent.
 */
package galnofen.android.virtualgood;

public class AppStoreSkuNotAvailableException extends VirtualGoodsException {

    protected AppStoreSkuNotAvailableException(String detailMessage) {
        super(detailMessage);
    }

    protected AppStoreSkuNotAvailableException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
