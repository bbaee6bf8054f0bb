/*
 * VirtualGoodsException subtype holding a detail message and optional cause; protected
 * constructors allow creation only in this package or subclasses.
 */
package galnofen.android.virtualgood;

public class AppStoreNotAvailableException extends VirtualGoodsException {

    protected AppStoreNotAvailableException(String detailMessage) {
        super(detailMessage);
    }

    protected AppStoreNotAvailableException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
