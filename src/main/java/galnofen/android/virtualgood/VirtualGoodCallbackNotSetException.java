/*
 * A subtype of VirtualGoodsException that callers can catch on its own; its constructors pass the
 * message and cause up unchanged.
 */
package galnofen.android.virtualgood;

public class VirtualGoodCallbackNotSetException extends VirtualGoodsException {


    protected VirtualGoodCallbackNotSetException(String detailMessage) {
        super(detailMessage);
    }

    protected VirtualGoodCallbackNotSetException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }



}
