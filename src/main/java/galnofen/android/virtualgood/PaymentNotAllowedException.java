/*
 * Catchable separately from other VirtualGoodsException subtypes; constructors are protected and
 * forward message and optional cause.
 */
package galnofen.android.virtualgood;

public class PaymentNotAllowedException extends VirtualGoodsException {

    protected PaymentNotAllowedException(String detailMessage) {
        super(detailMessage);
    }

    protected PaymentNotAllowedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
