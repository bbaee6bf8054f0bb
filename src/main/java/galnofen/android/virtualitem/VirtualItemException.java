/*
 * The base of the virtual item exceptions. Its protected constructors only pass the message and
 * the optional cause on to GalnofenException.
 */
package galnofen.android.virtualitem;

import galnofen.android.GalnofenException;

public class VirtualItemException extends GalnofenException {

    protected VirtualItemException(String detailMessage) {
        super(detailMessage);
    }

    protected VirtualItemException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
