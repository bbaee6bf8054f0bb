package galnofen.android.impl.callback.reference;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Iterator;

import galnofen.android.Callback;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.lang.ClassUtil;

/**
 * Creates a reference proxy to a Galnofen Callback object.
 * The main purpose is used to avoid keeping a strong reference
 * to a user callback object during Galnofen asynchronous process / storage
 * process.
 * Thus user's callback object can be passed through Galnofen
 * with possibilities that it might be garbage collected during
 * the asynchronous process.
 * <p/>
 * Functions that returns Callback interface will return a proxied
 * interface of the Callback object instead of the actual callback
 * object.
 * All function in the Callback interface will redirected by the
 * proxy to the underlying callback object.
 * <p/>
 * <p/>
 * <code>StrongCallbackReference</code> and <code>WeakCallbackReference</code>
 * are used to create a strong or weak reference proxy to realize
 * hard / weak reference behavior.
 *
 * @see java.lang.reflect.Proxy
 * @see galnofen.android.impl.callback.reference.StrongCallbackReference
 * @see galnofen.android.impl.callback.reference.WeakCallbackReference
 */
abstract class BaseCallbackReference<T extends Callback>
        implements
        InvocationHandler,
        CallbackReference<T> {

    private static Logger LOGGER = new Logger(CallbackReference.class);

    /**
     * Class of the underlying callback
     */
    protected final Class<T> clz;

    /**
     * Records the runtime class of the callback rather than T, so the proxy can expose every
     * Callback-derived interface that class implements. A null callback fails here on getClass().
     */
    BaseCallbackReference(T callback) {
        clz = (Class<T>) callback.getClass();
    }

    private boolean isEmptyArgs(Object[] args) {
        return args == null || args.length == 0;
    }

    /**
     * Method invoked by InvocationHandler to process/route to the underlying
     * callback object.
     *
     * Invoking {@link galnofen.android.impl.callback.reference.CallbackReference#getUnderLyingCallback()}
     * will return the underlying Callback object.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        Object result = null;
        final Callback ref = getUnderLyingCallback();

        // hashCode and equals are answered by the handler and not forwarded. The proxy then stays
        // usable as a hash key after a weakly held callback is collected, falling back to the
        // proxy's identity hash.
        if (isEmptyArgs(args)
                && method.getName().equals("hashCode")) {
            // referenced callback object might have garbage collected
            result = (ref != null) ? ref.hashCode() : System.identityHashCode(proxy);
        } else if (!isEmptyArgs(args)
                && args.length == 1
                && method.getName().equals("equals")
                && method.getParameterTypes()[0] == Object.class) {

            // Two proxies are equal when their underlying callbacks are equal. A plain object that
            // is not a CallbackReference is compared as null. Once this callback is gone, only the
            // same proxy instance is equal.
            final Callback callback =
                (args[0] instanceof CallbackReference)
                ? ((CallbackReference) args[0]).getUnderLyingCallback() : null;
            result = ((ref == null)
                    ? (proxy == args[0])
                    : ref.equals(callback));
        } else {
            // Methods marked with CallbackReferenceMethod, such as getUnderLyingCallback, run on
            // this handler and never reach the callback.
            if (method.getAnnotation(CallbackReferenceMethod.class) != null) {
                result = method.invoke(this, args);
            } else if (ref != null) {
                try {
                    result = method.invoke(ref, args);
                } catch (InvocationTargetException e) {
                    // The callback's own exception is rethrown. Otherwise callers would get the
                    // reflective wrapper, which Proxy turns into UndeclaredThrowableException for
                    // methods that do not declare it.
                    throw e.getCause();
                }
            }
        }
        return result;
    }

    /**
     * Initialize callback reference proxy.
     *
     * @return Callback reference proxy
     */
    public T createReferenceProxy(ClassLoader classLoader) {
        // A set, because an interface reachable through several paths must be passed once:
        // Proxy.newProxyInstance rejects repeated interfaces.
        HashSet<Class<?>> interfaces = new HashSet<Class<?>>();

        // add the interface to inherit the methods in
        // interface CallbackReference
        interfaces.add(CallbackReference.class);
        // add all the other interfaces in interfaces that is derived from Callback
        Iterator iterator = ClassUtil.getAllInterfaces(this.clz).iterator();
        while (iterator.hasNext()) {
            Class iface = (Class) iterator.next();
            // Interfaces of the callback class that do not extend Callback are left off the proxy.
            if (Callback.class.isAssignableFrom(iface)) {
                interfaces.add(iface);
            }
        }
        // All interfaces must be visible from classLoader, or Proxy throws
        // IllegalArgumentException.
        return (T) Proxy.newProxyInstance(
                classLoader, // classloader
                interfaces.toArray(new Class[]{}), // interfaces
                this);
    }
}
