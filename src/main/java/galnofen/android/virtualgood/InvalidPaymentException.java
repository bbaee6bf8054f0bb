/*
 * VirtualGoodsException subtype whose protected constructors pass a message and optional cause
 * upward.
 */
package galnofen.android.virtualgood;

public class InvalidPaymentException extends VirtualGoodsException {

    protected InvalidPaymentException(String detailMessage) {
        super(detailMessage);
    }

    protected InvalidPaymentException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
