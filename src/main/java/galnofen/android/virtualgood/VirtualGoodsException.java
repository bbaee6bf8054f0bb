/*
 * Base of the virtual-goods exceptions, a GalnofenException subtype whose protected constructors
 * pass on a message and an optional cause.
 */
package galnofen.android.virtualgood;

import galnofen.android.GalnofenException;

public class VirtualGoodsException extends GalnofenException {


    protected VirtualGoodsException(String detailMessage) {
        super(detailMessage);
    }

    protected VirtualGoodsException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }





}
