/*
 * A VirtualItemException subtype that adds no state. Its constructors are protected, so only this
 * package and subclasses can create it.
 */
package galnofen.android.virtualitem;

public class InvalidVirtualItemTypeException extends VirtualItemException {

    protected InvalidVirtualItemTypeException(String detailMessage) {
        super(detailMessage);
    }

    protected InvalidVirtualItemTypeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
