/*
 * VirtualGoodsException subtype with protected constructors, usable only in this package or
 * subclasses, passing message and optional cause to the parent.
 */
package galnofen.android.virtualgood;

public class VirtualGoodAlreadyOwnedException extends VirtualGoodsException {

    protected VirtualGoodAlreadyOwnedException(String detailMessage) {
        super(detailMessage);
    }

    protected VirtualGoodAlreadyOwnedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
