package galnofen.android.impl.callback.proxy;

import java.lang.reflect.Method;

import galnofen.android.Callback;

/**
 * Keeps the calls that found no callback and delivers them to a callback registered later.
 */
public interface CallbackBufferHandler {

    /**
     * @return true if the call was kept
     */
    boolean buffer(Class<? extends Callback> callbackClass, Method method, Object[] args);

    /**
     * Delivers the kept calls to the callback, if it is of the kept calls' interface.
     */
    void flush(Callback callback);
}
