package galnofen.android.impl.callback.reference;

import galnofen.android.Callback;

/**
 * Interface of the callback reference proxy.
 * <p/>
 * To access to the under lying / actual Callback object,
 * {@link galnofen.android.impl.callback.reference.CallbackReference#getUnderLyingCallback()}
 * is implemented to acquire the object.
 *
 * @see BaseCallbackReference
 */
public interface CallbackReference<T extends Callback> {
    /**
     * Acquire actual Callback object (the under lying callback object of callback reference proxy).
     * <p/>
     * Invoking this method does not go though normal method routing. To access this method,
     * callback reference proxy object must be cast to CallbackReference.
     *
     * @return Actual Callback object
     */
    @CallbackReferenceMethod
    public Callback getUnderLyingCallback();

    /**
     * Builds a proxy that routes its calls through this reference. The proxy is typed as T but
     * only implements CallbackReference and the Callback-derived interfaces of the callback's
     * class.
     */
    public T createReferenceProxy(ClassLoader classLoader);
}
