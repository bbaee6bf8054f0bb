/*
 * Buffer handlers are tried in the order they were registered, and the first one that keeps a call
 * ends the search. A call that no handler keeps is dropped. Callbacks are called one after
 * another, and an exception in one is logged without stopping the rest.
 */
package galnofen.android.impl.callback.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.Callback;
import galnofen.android.impl.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.impl.util.Logger;

/**
 * Delivers the calls made on callback proxies. A call that reaches no callback
 * is handed to the registered {@link CallbackBufferHandler}s; their kept calls are
 * delivered when the callback center announces a new callback
 * ({@link CallbackChangeCallback#onCallbackAdd(Callback)}).
 */
public class InvocationManager {

    private static final Logger LOGGER = new Logger(InvocationManager.class);

    private final CopyOnWriteArrayList<CallbackBufferHandler> bufferHandlers = new CopyOnWriteArrayList<CallbackBufferHandler>();

    public void registerCallbackBufferHandler(CallbackBufferHandler handler) {
        bufferHandlers.add(handler);
    }

    public void invoke(Class<? extends Callback> callbackClass, Method method, Object[] args, Collection<? extends Callback> callbacks) {
        if (callbacks.isEmpty()) {
            for (CallbackBufferHandler handler : bufferHandlers) {
                // A call is kept by at most one handler, so it is replayed at most once.
                if (handler.buffer(callbackClass, method, args)) {
                    break;
                }
            }
        }

        for (Callback callback : callbacks) {
            try {
                method.invoke(callback, args);
            } catch (InvocationTargetException e) {
                LOGGER.e(e.getCause());
            } catch (Exception e) {
                LOGGER.e(e);
            }
        }

        // Flushing comes after normal delivery, so listeners of onCallbackAdd hear of the new
        // callback before it receives its kept calls. Every handler is asked to flush, and args[0]
        // is taken as the added callback.
        if (CallbackChangeCallback.class.equals(method.getDeclaringClass()) && "onCallbackAdd".equals(method.getName())) {
            for (CallbackBufferHandler handler : bufferHandlers) {
                handler.flush((Callback) args[0]);
            }
        }
    }
}
