package galnofen.android.impl.callback.reference;

import java.lang.reflect.InvocationHandler;

import galnofen.android.Callback;

/**
 * This class extends BaseCallbackReference to implement hard
 * reference of the callback object.
 * <p/>
 * Note that hash value of the wrapped object is
 * delegated to the actual object for compatibility
 * with Java Collection as hash key.
 *
 * @see BaseCallbackReference
 */
public class StrongCallbackReference<T extends Callback> extends BaseCallbackReference<T> implements
        InvocationHandler {

    // keeps reference / strong reference to the callback object
    private final Callback callback;

    /**
     * Holds the callback strongly, so it lives as long as this handler and its proxy are
     * reachable. A null callback throws in the superclass constructor.
     */
    public StrongCallbackReference(T callback) {
        super(callback);
        this.callback = callback;
    }

    @Override
    public Callback getUnderLyingCallback() {
        // Never null, because the constructor rejects null.
        return callback;
    }
}
