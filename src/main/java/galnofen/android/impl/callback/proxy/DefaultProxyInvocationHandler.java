/*
 * Each handler serves one proxy, with a fixed interface, channels, optional inline callback and
 * opt-out list. The receivers of a call are looked up in the container on every call, so callbacks
 * registered after the proxy was made still get the call. Callbacks are deduplicated and checked
 * against the opt-out list by comparing the callbacks inside any CallbackReference wrappers by
 * identity. The call and the receiver list go to the InvocationManager, which also handles the
 * case of no receivers.
 */
package galnofen.android.impl.callback.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import galnofen.android.Callback;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.callback.CallbackContainer;
import galnofen.android.impl.callback.Channel;
import galnofen.android.impl.callback.reference.CallbackReference;

/**
 * Makes the callback proxy of the callback center: a call on the proxy goes to
 * the inline callback and to the callbacks registered for the interface on the
 * proxy's channels, once each, leaving out the opted-out callbacks. Arguments of
 * the types registered in the object cache are cached on the way.
 */
public class DefaultProxyInvocationHandler<T extends Callback> implements InvocationHandler, CallbackProxy {

    private final Class<T> clz;
    private final InvocationManager invocationManager;
    private final CallbackContainer container;
    private final ObjectCache objectCache;
    private final List<Channel> channels;
    private final T inlineCallback;
    private final List<T> optOutCallbacks;

    public DefaultProxyInvocationHandler(Class<T> clz, InvocationManager invocationManager, CallbackContainer container, ObjectCache objectCache, List<Channel> channels, T inlineCallback, List<T> optOutCallbacks) {
        this.clz = clz;
        this.invocationManager = invocationManager;
        this.container = container;
        this.objectCache = objectCache;
        this.channels = channels;
        this.inlineCallback = inlineCallback;
        this.optOutCallbacks = optOutCallbacks;
    }

    @SuppressWarnings("unchecked")
    public T getProxy(ClassLoader classLoader) {
        // The proxy implements both the callback interface and CallbackProxy, so the same object
        // can be called as a callback and asked about its receivers.
        return (T) Proxy.newProxyInstance(classLoader, new Class<?>[]{clz, CallbackProxy.class}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // A Proxy sends equals, hashCode and toString from Object to the handler. They are
        // answered here by proxy identity and a fixed label instead of being delivered to
        // callbacks.
        if (method.getDeclaringClass() == Object.class) {
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            } else if (method.getName().equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            return "CallbackProxy[" + clz.getName() + "]";
        }
        // CallbackProxy methods run on this handler itself and are never delivered to callbacks.
        if (method.getDeclaringClass() == CallbackProxy.class) {
            return method.invoke(this, args);
        }

        // Caching runs before delivery, so a registered argument is already in the object cache
        // when callbacks receive it.
        if (args != null) {
            for (Object arg : args) {
                objectCache.cacheIfRegistered(arg);
            }
        }
        // The call goes to the InvocationManager even with an empty list, so that it can offer the
        // call for buffering. The proxy then returns null.
        invocationManager.invoke(clz, method, args, getCallbacks());
        return null;
    }

    @Override
    public boolean hasCallback(Channel channel) {
        // Only the given channel is checked, not the proxy's own channels. The opt-out list still
        // applies to registered callbacks.
        return inlineCallback != null || !getCallbacks(channel).isEmpty();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <C extends Callback> C getInlineCallback() {
        return (C) inlineCallback;
    }

    private List<Callback> getCallbacks() {
        // one entry per underlying callback, the inline one first
        LinkedHashMap<Callback, Callback> callbacks = new LinkedHashMap<Callback, Callback>();
        if (inlineCallback != null) {
            callbacks.put(unwrap(inlineCallback), inlineCallback);
        }
        // With no channels, only the inline callback, if one was given, receives the call.
        if (channels != null) {
            for (Callback callback : getCallbacks(channels.toArray(new Channel[channels.size()]))) {
                // When two registered entries wrap the same callback, the first one seen is kept.
                if (!callbacks.containsKey(unwrap(callback))) {
                    callbacks.put(unwrap(callback), callback);
                }
            }
        }
        return new ArrayList<Callback>(callbacks.values());
    }

    private List<Callback> getCallbacks(Channel... lookupChannels) {
        List<Callback> callbacks = new ArrayList<Callback>();
        // All channels are passed in one container lookup, and the opt-out filter is then applied
        // to each result.
        for (T callback : container.getCallback(clz, lookupChannels)) {
            if (!isOptedOut(callback)) {
                callbacks.add(callback);
            }
        }
        return callbacks;
    }

    private boolean isOptedOut(Callback callback) {
        if (optOutCallbacks != null) {
            for (T optOut : optOutCallbacks) {
                // Both sides are unwrapped before the identity check, so opting out a raw callback
                // also removes a CallbackReference that wraps it, and the other way round.
                if (unwrap(optOut) == unwrap(callback)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Callback unwrap(Callback callback) {
        return (callback instanceof CallbackReference) ? ((CallbackReference<?>) callback).getUnderLyingCallback() : callback;
    }
}
