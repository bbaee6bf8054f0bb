/*
 * A subtype of VirtualGoodsException that callers can catch on its own; its constructors only pass
 * the message and cause up.
 */
package galnofen.android.virtualgood;

public class VirtualGoodNotFoundException extends VirtualGoodsException {


    protected VirtualGoodNotFoundException(String detailMessage) {
        super(detailMessage);
    }

    protected VirtualGoodNotFoundException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }



}
