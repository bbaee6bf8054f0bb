/*
 * A call is accepted only if it belongs to exactly the handler's interface and every argument is
 * Serializable. BufferedProxy must then also accept it. Otherwise buffer returns false, so the
 * InvocationManager can offer the call to its next handler. flush replays the kept calls only into
 * a callback that implements the interface.
 */
package galnofen.android.impl.callback.proxy;

import java.io.Serializable;
import java.lang.reflect.Method;

import galnofen.android.Callback;
import galnofen.android.InvalidArgumentException;
import galnofen.android.impl.callback.BufferedProxy;
import galnofen.android.impl.util.Logger;

/**
 * Keeps the calls of one callback interface in memory until a callback of that interface is registered.
 */
public class InMemoryCallbackBufferHandler implements CallbackBufferHandler {

    private static final Logger LOGGER = new Logger(InMemoryCallbackBufferHandler.class);

    private final Class<? extends Callback> callbackClass;

    private final BufferedProxy bufferedProxy;

    public InMemoryCallbackBufferHandler(Class<? extends Callback> callbackClass) {
        this.callbackClass = callbackClass;
        this.bufferedProxy = new BufferedProxy(callbackClass);
    }

    @Override
    public boolean buffer(Class<? extends Callback> callbackClass, Method method, Object[] args) {
        // The class must match exactly, so calls made through a subinterface or a superinterface
        // are not kept here.
        if (!this.callbackClass.equals(callbackClass)) {
            return false;
        }
        // A call to a no-argument method arrives with null args and is turned into an empty array.
        Object[] callArgs = (args != null) ? args : new Object[0];
        Serializable[] serializableArgs = new Serializable[callArgs.length];
        for (int i = 0; i < callArgs.length; i++) {
            // A null argument fails instanceof, so a call with any null argument is not kept.
            if (!(callArgs[i] instanceof Serializable)) {
                LOGGER.w("cannot keep %s: argument %d is not serializable", method.getName(), i);
                return false;
            }
            serializableArgs[i] = (Serializable) callArgs[i];
        }
        try {
            bufferedProxy.cacheInvocation(method, serializableArgs);
            return true;
        } catch (InvalidArgumentException e) {
            LOGGER.w(e);
            return false;
        }
    }

    @Override
    public void flush(Callback callback) {
        if (callbackClass.isInstance(callback)) {
            bufferedProxy.flushToInstance(callback);
        }
    }
}
