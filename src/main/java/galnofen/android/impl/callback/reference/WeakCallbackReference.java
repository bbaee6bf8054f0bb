package galnofen.android.impl.callback.reference;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;

import galnofen.android.Callback;

/**
 * This class extends BaseCallbackReference to implement weak
 * reference of the callback object.
 * <p/>
 * Invocation handler is able to return {@link galnofen.android.impl.callback.reference.CallbackReference}
 * interface for checking whether weakly referenced object has garbage collection status and more methods
 *
 * @see BaseCallbackReference
 * @see CallbackReference
 */
public class WeakCallbackReference<T extends Callback> extends BaseCallbackReference<T> implements
        InvocationHandler {

    // keep a weak reference to the callback object
    private final WeakReference<Callback> galnofenCallbackWeakReference;

    public WeakCallbackReference(T callback) {
        super(callback);
        // Only the proxy's owner keeps the callback alive. Once the caller drops its own
        // references, the callback may be collected at any time.
        this.galnofenCallbackWeakReference = new WeakReference<Callback>(callback);
    }

    @Override
    public Callback getUnderLyingCallback() {
        // May return null after collection; callers must check before use.
        return galnofenCallbackWeakReference.get();
    }
}
