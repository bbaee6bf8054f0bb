/*
 * VirtualGoodsException subtype with protected constructors that hand the detail message and any
 * cause to the parent unchanged.
 */
package galnofen.android.virtualgood;

public class ReceiptVerificationFailedException extends VirtualGoodsException {

    protected ReceiptVerificationFailedException(String detailMessage) {
        super(detailMessage);
    }

    protected ReceiptVerificationFailedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
