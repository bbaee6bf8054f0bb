/*
 * Front end for registering callbacks on channels and for obtaining dispatching proxies of a
 * callback interface. Every callback passed in is first wrapped in a reference proxy, weak for an
 * Activity and strong otherwise, then stored in the CallbackContainer under the chosen channels.
 * getCallback variants build a DefaultProxyInvocationHandler over the container, the shared
 * InvocationManager and ObjectCache, a channel list and an optional inline callback, and return
 * its proxy. Adding, setting or removing a callback on the default or system channel is announced
 * through a CallbackChangeCallback proxy spanning all channels. A separate Storage parks single
 * callbacks under a Key and hands them back through getAndFreeStorage.
 */
package galnofen.android.impl.callback;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import galnofen.android.Callback;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.callback.proxy.CallbackBufferHandler;
import galnofen.android.impl.callback.proxy.CallbackProxy;
import galnofen.android.impl.callback.proxy.DefaultProxyInvocationHandler;
import galnofen.android.impl.callback.proxy.InMemoryCallbackBufferHandler;
import galnofen.android.impl.callback.proxy.InvocationManager;
import galnofen.android.impl.callback.reference.CallbackReference;
import galnofen.android.impl.callback.reference.StrongCallbackReference;
import galnofen.android.impl.callback.reference.WeakCallbackReference;
import galnofen.android.impl.callback.storage.Key;
import galnofen.android.impl.callback.storage.Storage;
import galnofen.android.impl.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.lang.ClassUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackCenter {

    private static final Logger LOGGER = new Logger(CallbackCenter.class);

    /**
     * Backing store for storeCallback and key lookups; its name is also what getCallbackByCargo
     * pairs with the cargo to build a Key.
     */
    private final Storage<Callback> storage = new Storage<Callback>("cb");

    private final CallbackContainer container;

    private final ChannelManager channelManager;

    private final ObjectCache objectCache;

    /**
     * One-element list of the default channel, reused both as a channel target and with
     * containsAll to detect default-channel changes.
     */
    private final ArrayList<Channel> defaultChannel;

    private final ArrayList<Channel> systemChannel;

    /**
     * Holds the system channel first, then the default channel.
     */
    private final ArrayList<Channel> systemAndDefaultChannel;

    /**
     * Class loader of the context, used for every proxy this center creates.
     */
    private final ClassLoader classLoader;

    private final InvocationManager invocationManager;

    /**
     * The default and system channels are read from channelManager once, here, and kept in fixed
     * lists.
     */
    public CallbackCenter(Context context, CallbackContainer container, ChannelManager channelManager, InvocationManager invocationManager, ObjectCache objectCache) {
        this.container = container;
        this.channelManager = channelManager;
        this.objectCache = objectCache;

        defaultChannel = new ArrayList<Channel>();
        defaultChannel.add(channelManager.getDefaultChannel());

        systemChannel = new ArrayList<Channel>();
        systemChannel.add(channelManager.getSystemChannel());

        systemAndDefaultChannel = new ArrayList<Channel>();
        systemAndDefaultChannel.add(channelManager.getSystemChannel());
        systemAndDefaultChannel.add(channelManager.getDefaultChannel());

        classLoader = context.getClassLoader();
        this.invocationManager = invocationManager;
    }

    /**
     * Each collaborator is new, so a center built this way shares no callbacks, handlers or cache
     * with any other center.
     */
    public CallbackCenter(Context context) {
        this(context, new CallbackContainer(), new ChannelManager(), new InvocationManager(), new ObjectCache());
    }

    public CallbackCenter(Context context, CallbackContainer container, ChannelManager channelManager, ObjectCache objectCache) {
        this(context, container, channelManager, new InvocationManager(), objectCache);
    }

    public void registerInMemoryCallbackBufferHandler(Class<? extends Callback> callbackClass) {
        registerCallbackBufferHandler(new InMemoryCallbackBufferHandler(callbackClass));
    }

    public void registerCallbackBufferHandler(CallbackBufferHandler handler) {
        invocationManager.registerCallbackBufferHandler(handler);
    }

    public void monitorArg(Class<?> clazz) {
        objectCache.registerCacheKey(clazz);
    }

    public void unMonitorArg(Class<?> clazz) {
        objectCache.unregisterCacheKey(clazz);
    }

    public void addCallback(Callback callback) {
        addCallback(callback, defaultChannel);
    }

    public void addCallbackToSystemChannel(Callback callback) {
        addCallback(callback, systemChannel);
    }

    public void addCallback(Callback callback, String... channelNames) {
        addCallback(callback, channelManager.getChannels(channelNames));
    }

    public void addCallback(Callback callback, Channel... channels) {
        addCallback(callback, Arrays.asList(channels));
    }

    /**
     * The container stores the wrapped reference, while listeners are told about the caller's
     * original object.
     */
    public void addCallback(Callback callback, List<Channel> channels) {
        Callback refCallback = wrapCallbackIfNeeded(callback);
        container.addCallback(refCallback, channels);

        // containsAll on a one-element list is a membership test, so only changes that touch the
        // default or system channel notify listeners. Passing the callback as opt-out keeps a
        // CallbackChangeCallback from being told about its own addition.
        if (channels.containsAll(defaultChannel) || channels.containsAll(systemChannel))
            getCallbackOnAllChannelForCallbackLifeCycle(callback).onCallbackAdd(callback);
    }

    /**
     * The cast is unchecked and erased, so a mismatched clz shows up as ClassCastException at the
     * caller. A cargo that cannot form a Key is logged and gives null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Callback> T getCallbackByCargo(Class<T> clz, JSONObject cargo) {
        Callback callback = null;
        try {
            Key key = new Key(cargo, getStorageName());
            callback = getCallback(clz, key);
        } catch (JSONException e) {
            LOGGER.e("cannot get callback storage key");
        }

        return (T) callback;
    }

    /**
     * Targets every channel that has any CallbackChangeCallback set, and opts out the given
     * callback only when it implements that interface.
     */
    private CallbackChangeCallback getCallbackOnAllChannelForCallbackLifeCycle(Callback optOut) {
        ArrayList<CallbackChangeCallback> optOutList = new ArrayList<CallbackChangeCallback>();
        if (optOut instanceof CallbackChangeCallback) {
            optOutList.add((CallbackChangeCallback) optOut);
        }

        return getCallback(CallbackChangeCallback.class, container.getAllChannelsForInterface(CallbackChangeCallback.class), null, optOutList);
    }

    public <T extends Callback> T getCallbackOnSystemChannel(Class<T> clz) {
        return getCallback(clz, systemChannel, null, new ArrayList<T>());
    }
    
    public <T extends Callback> T getCallbackOnSystemAndDefaultChannel(Class<T> clz, T callback) {
        return getCallback(clz, systemAndDefaultChannel, callback, new ArrayList<T>());
    }
    
    public <T extends Callback> T getCallbackOnSystemAndDefaultChannel(Class<T> clz) {
        return getCallback(clz, systemAndDefaultChannel, null, new ArrayList<T>());
    }
    

    private <T extends Callback> T getCallbackOnAllChannel(Class<T> clz, List<T> optOutCallbacks) {
        return getCallback(clz, container.getAllChannelsForInterface(clz), null, optOutCallbacks);
    }

    public <T extends Callback> T getCallback(Class<T> clz) {
        return getCallbackOnAllChannel(clz, new ArrayList<T>());
    }

    /**
     * With the flag off, the channel list passed on is null and only extraCallback is handed to
     * the proxy.
     */
    public <T extends Callback> T getCallback(Class<T> clz, T extraCallback, boolean alsoInvokeCallbackCenter) {
        return alsoInvokeCallbackCenter ? getCallback(clz, container.getAllChannelsForInterface(clz), extraCallback, new ArrayList<T>())
                : getCallback(clz, null, extraCallback, new ArrayList<T>());
    }

    public <T extends Callback> T getCallback(Class<T> clz, Channel... channels) {
        return getCallback(clz, Arrays.asList(channels), null, new ArrayList<T>());
    }

    public <T extends Callback> T getCallback(Class<T> clz, T callback, Channel... channels) {
        List<Channel> list = Arrays.asList(channels);
        return getCallback(clz, list, callback, new ArrayList<T>());

    }

    /**
     * With the flag off, this returns the given callback unchanged, not a proxy, so it may be
     * null.
     */
    public <T extends Callback> T getCallbackOnDefaultAndSystemChannel(Class<T> clz, T callback, boolean alsoInvokeCallbackCenter) {
        T storeCb;
        if (alsoInvokeCallbackCenter) {
            storeCb = getCallback(clz, systemAndDefaultChannel, callback, new ArrayList<T>());
        } else {
            storeCb = callback;
        }
        return storeCb;

    }

    /**
     * Every overload ends here. The inline callback is wrapped the same way as registered ones,
     * and any failure while building the proxy is logged and returns null.
     */
    public <T extends Callback> T getCallback(Class<T> clz, List<Channel> channels, T callback, List<T> optOutCallbacks) {
        T proxy = null;
        try {
            T inlineCallbackRef = wrapCallbackIfNeeded(callback);

            DefaultProxyInvocationHandler<T> invocationHandler = new DefaultProxyInvocationHandler<T>(clz, invocationManager, container, objectCache, channels, inlineCallbackRef, optOutCallbacks);
            proxy = invocationHandler.getProxy(classLoader);
        } catch (Exception e) {
            LOGGER.e(e);
        }
        return proxy;
    }

    public <T extends Callback> Key storeCallback(T callback) {
        return storage.put(callback);
    }

    public String getStorageName() {
        return storage.getName();
    }

    /**
     * Any Throwable from the storage is logged and yields null. The cast to T is erased, so it
     * cannot fail here.
     */
    public <T extends Callback> T getCallback(Class<T> clz, Key key) {
        T callback = null;

        try {
            callback = (T) storage.getAndFreeStorage(key);
        } catch (Throwable t) {
            LOGGER.e("Cannot get callback from storage", t);
        }
        
        return callback;
    }

    /**
     * A proxy is asked about the given channel. Any other non-null callback counts as present,
     * while null or an exception from the proxy gives false.
     */
    public static <T extends Callback> boolean hasCallback(T callback, Channel channel) {
        try {
            if (callback instanceof CallbackProxy) {
                return ((CallbackProxy) callback).hasCallback(channel);
            } else if (callback != null) {
                return true;
            }
        } catch (Exception e) {
            LOGGER.w(e);
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Callback> T getInlineCallback(T callback) {
        try {
            if (callback instanceof CallbackProxy) {
                callback = ((CallbackProxy) callback).getInlineCallback();
            }
        } catch (Exception e) {
            LOGGER.w(e);
        }

        return callback;
    }

    /**
     * Unlike the container's filter, this keeps Callback itself in the result, since
     * isAssignableFrom holds for the class itself.
     */
    public static List<Class<?>> getCallbackInterfaces(Callback callback) {
        List<Class<?>> interfaces = ClassUtil.getAllInterfaces(callback.getClass());
        for (Iterator<Class<?>> it = interfaces.iterator(); it.hasNext();) {
            Class<?> clz = it.next();
            if (!Callback.class.isAssignableFrom(clz)) {
                it.remove();
            }
        }
        return interfaces;
    }

    public boolean hasCallback(Class<? extends Callback> clz) {
        return hasCallback(clz, defaultChannel);
    }

    /**
     * Looking up callbacks also prunes references whose underlying callback is null, so this check
     * can change the container.
     */
    public boolean hasCallback(Class<? extends Callback> clz, ArrayList<Channel> channels) {
        // container.getCallback return a new instance when not found.
        Set<? extends Callback> callbacks = container.getCallback(clz, channels);

        if (callbacks.isEmpty()) {
            return false;
        }
        return true;
    }

    public void removeCallback(Callback callback) {
        removeCallback(callback, defaultChannel);
    }

    public void removeCallbackOnSystemChannel(Callback callback) {
        removeCallback(callback, systemChannel);
    }

    public void removeCallback(Callback callback, String... channelNames) {
        removeCallback(callback, channelManager.getChannels(channelNames));
    }

    public void removeCallback(Callback callback, Channel... channels) {
        removeCallback(callback, Arrays.asList(channels));
    }

    /**
     * Mirrors addCallback: the container gets the wrapped form, listeners get the original, and
     * only default- or system-channel changes are announced.
     */
    public void removeCallback(Callback callback, List<Channel> channels) {
        Callback refCallback = wrapCallbackIfNeeded(callback);
        container.removeCallback(refCallback, channels);

        if (channels.containsAll(defaultChannel) || channels.containsAll(systemChannel))
            getCallbackOnAllChannelForCallbackLifeCycle(callback).onCallbackRemove(callback);
    }
    
    /**
     * Clears the sets stored under exactly this interface on the system and default channels.
     * Other interface keys are untouched, and no listener is told.
     */
    public void removeCallbacks(Class<? extends Callback> callbackType) {
        container.removeCallbacks(callbackType, systemAndDefaultChannel);
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    public Channel getChannel(String channelId) {
        return channelManager.getChannel(channelId);
    }

    public void setCallback(Callback callback) {
        setCallback(callback, defaultChannel);
    }

    public void setCallback(Callback callback, Channel... channels) {
        setCallback(callback, Arrays.asList(channels));
    }

    public void setCallback(Callback callback, String... channelNames) {
        setCallback(callback, channelManager.getChannels(channelNames));
    }

    /**
     * The container replaces each matching set with one holding only this callback and returns the
     * displaced members. Listeners hear about the addition first, then one removal per displaced
     * callback, but only when the default or system channel is involved. The notifier proxy is
     * built even when it goes unused.
     */
    public void setCallback(Callback callback, List<Channel> channels) {
        Callback wrappedCallback = wrapCallbackIfNeeded(callback);

        Set<Callback> removedCallbacks = container.setCallback(wrappedCallback, channels);

        CallbackChangeCallback callbackChangeCallback = getCallbackOnAllChannelForCallbackLifeCycle(callback);

        if (channels.containsAll(defaultChannel) || channels.containsAll(systemChannel)) {
            callbackChangeCallback.onCallbackAdd(callback);

            for (Callback removedCallback : removedCallbacks) {
                callbackChangeCallback.onCallbackRemove(removedCallback);
            }
        }
    }

    public ObjectCache getObjectCache() {
        return objectCache;
    }

    /**
     * A callback that is already a CallbackReference is returned as is, so it is never wrapped
     * twice, and null passes through. An Activity gets a weak reference so the registry does not
     * keep it reachable.
     */
    @SuppressWarnings("unchecked")
    private <T extends Callback> T wrapCallbackIfNeeded(T callback) {
        if ((callback != null) && !(callback instanceof CallbackReference)) {
            if (callback instanceof Activity) {
                callback = ((CallbackReference<T>) new WeakCallbackReference<T>(callback)).createReferenceProxy(classLoader);
            } else {
                callback = ((CallbackReference<T>) new StrongCallbackReference<T>(callback)).createReferenceProxy(classLoader);
            }
        }
        return callback;
    }

}
