/*
 * A VirtualItemException subtype that adds no state, created only within this package or by
 * subclasses.
 */
package galnofen.android.virtualitem;

public class VirtualItemNotFoundException extends VirtualItemException {

    protected VirtualItemNotFoundException(String detailMessage) {
        super(detailMessage);
    }

    protected VirtualItemNotFoundException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
