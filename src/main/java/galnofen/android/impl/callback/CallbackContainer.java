/*
 * Keeps callbacks in a two-level concurrent index: callback interface, then channel, then a
 * copy-on-write set of instances. A callback is filed under every interface of its runtime class
 * that extends Callback, excluding Callback itself, on each channel given. Lookups gather matches
 * across channels and prune references whose underlying callback is null. Inner maps and sets are
 * created lazily with putIfAbsent, so concurrent creators end up sharing one instance. Sets
 * emptied by removal are kept, not deleted.
 */
package galnofen.android.impl.callback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import galnofen.android.Callback;
import galnofen.android.impl.callback.reference.CallbackReference;
import galnofen.android.impl.util.lang.ClassUtil;

public class CallbackContainer {

    /**
     * Interface type to a map of channel to callback set; each set uses equals, so adding the same
     * callback twice keeps one entry.
     */
    private final ConcurrentHashMap<Class<? extends Callback>, ConcurrentHashMap<Channel, CopyOnWriteArraySet<Callback>>> callbackContainer = new ConcurrentHashMap<Class<? extends Callback>, ConcurrentHashMap<Channel, CopyOnWriteArraySet<Callback>>>();

    /**
     * Example: a callback implementing LoginCallback and Runnable added on two channels lands in
     * two sets, both under the LoginCallback key, and never under Runnable.
     */
    public <T extends Callback> void addCallback(T callback, List<Channel> channels) {
        if ((callback != null) && (callback instanceof Callback)) {
            List<Class<?>> interfaces = ClassUtil.getAllInterfaces(callback.getClass());
            for (Class<?> iface : interfaces) {
                if (isCallbackInterface(iface)) {
                    Class<? extends Callback> inf = (Class<? extends Callback>) iface;
                    for (Channel channel : channels) {
                        CopyOnWriteArraySet<Callback> container = getOrCreateChanneledCallbackContainer(inf, channel);
                        container.add(callback);
                    }
                }
            }
        }
    }

    /**
     * Clears only the sets keyed by exactly callbackType, creating empty ones where none exist; a
     * null type does nothing.
     */
    public void removeCallbacks(Class<? extends Callback> callbackType, List<Channel> channels) {
        if ((callbackType != null)) {
            for (Channel channel : channels) {
                CopyOnWriteArraySet<Callback> container = getOrCreateChanneledCallbackContainer(callbackType, channel);
                container.clear();
            }
        }
    }
    
    /**
     * Walks the same interfaces and channels as addCallback, so a missing set is created empty
     * just to remove from it.
     */
    public <T extends Callback> void removeCallback(T callback, List<Channel> channels) {
        if ((callback != null) && (callback instanceof Callback)) {
            List<Class<?>> interfaces = ClassUtil.getAllInterfaces(callback.getClass());
            for (Class<?> iface : interfaces) {
                if (isCallbackInterface(iface)) {
                    Class<? extends Callback> inf = (Class<? extends Callback>) iface;
                    for (Channel channel : channels) {
                        CopyOnWriteArraySet<Callback> container = getOrCreateChanneledCallbackContainer(inf, channel);
                        container.remove(callback);
                    }
                }
            }
        }
    }

    /**
     * For each interface and channel, put swaps in a new set holding only this callback, so
     * readers see either the old set or the new one, never a partial one. Example: channel D held
     * {a, b} for LoginCallback; setCallback(c, [D]) leaves {c} and returns {a, b}. Had D held {a,
     * c}, it would return {a}. The HashSet merges callbacks displaced under several interfaces.
     */
    public <T extends Callback> Set<Callback> setCallback(T callback, List<Channel> channels) {

        HashSet<Callback> setOfOldCallbacks = new HashSet<Callback>();

        if ((callback != null) && (callback instanceof Callback)) {
            List<Class<?>> interfaces = ClassUtil.getAllInterfaces(callback.getClass());

            for (Class<?> iface : interfaces) {

                if (isCallbackInterface(iface)) {
                    Class<? extends Callback> inf = (Class<? extends Callback>) iface;

                    ConcurrentHashMap<Channel, CopyOnWriteArraySet<Callback>> chContainer = getOrCreateChannelContainer(inf);

                    for (Channel channel : channels) {
                        CopyOnWriteArraySet<Callback> newContainer = new CopyOnWriteArraySet<Callback>();
                        newContainer.add(callback);
                        CopyOnWriteArraySet<Callback> oldCallbacks = chContainer.put(channel, newContainer);
                        if (oldCallbacks != null) {
                            oldCallbacks.remove(callback);
                            setOfOldCallbacks.addAll(oldCallbacks);
                        }
                    }
                }
            }
        }

        // Ensures the new callback is never reported as displaced.
        setOfOldCallbacks.remove(callback);
        return setOfOldCallbacks;
    }

    /**
     * If another thread inserts first, putIfAbsent returns its map and the one created here is
     * discarded.
     */
    private ConcurrentHashMap<Channel, CopyOnWriteArraySet<Callback>> getOrCreateChannelContainer(Class<? extends Callback> inf) {
        ConcurrentHashMap<Channel, CopyOnWriteArraySet<Callback>> channelContainer = callbackContainer.get(inf);
        if (channelContainer == null) {
            ConcurrentHashMap<Channel, CopyOnWriteArraySet<Callback>> created = new ConcurrentHashMap<Channel, CopyOnWriteArraySet<Callback>>();
            channelContainer = callbackContainer.putIfAbsent(inf, created);
            if (channelContainer == null) {
                channelContainer = created;
            }
        }
        return channelContainer;
    }

    private CopyOnWriteArraySet<Callback> getOrCreateChanneledCallbackContainer(Class<? extends Callback> inf, Channel channel) {
        ConcurrentHashMap<Channel, CopyOnWriteArraySet<Callback>> channelContainer = getOrCreateChannelContainer(inf);

        CopyOnWriteArraySet<Callback> container = channelContainer.get(channel);
        if (container == null) {
            CopyOnWriteArraySet<Callback> created = new CopyOnWriteArraySet<Callback>();
            container = channelContainer.putIfAbsent(channel, created);
            if (container == null) {
                container = created;
            }
        }
        return container;
    }

    public <T extends Callback> Set<T> getCallback(Class<T> inf, Channel... channels) {
        return getCallback(inf, Arrays.asList(channels));
    }

    @SuppressWarnings("unchecked")
    public <T extends Callback> Set<T> getCallback(Class<T> inf, List<Channel> channels) {
        ConcurrentHashMap<Channel, CopyOnWriteArraySet<Callback>> callbacksByChannel = callbackContainer.get(inf);
        Iterator<Channel> channelIterator = channels.iterator();
        CopyOnWriteArraySet<T> found = new CopyOnWriteArraySet<T>();

        while (channelIterator.hasNext()) {
            Channel channel = channelIterator.next();
            if ((callbacksByChannel != null) && (channel != null)) {
                CopyOnWriteArraySet<Callback> channelCallbacks = callbacksByChannel.get(channel);
                if (null != channelCallbacks) {
                    Iterator<Callback> cbIterator = channelCallbacks.iterator();

                    while (cbIterator.hasNext()) {
                        Callback cb = cbIterator.next();

                        if (inf.isInstance(cb)) {
                            T cbt = (T) cb;
                            if (cbt instanceof CallbackReference<?>) {

                                // A reference with no underlying callback is removed from every
                                // channel in the list, not just the current one. The copy-on-write
                                // iterator is a snapshot, so the removal does not disturb this
                                // loop.
                                if (((CallbackReference<?>) cbt).getUnderLyingCallback() == null) {
                                    removeCallback(cbt, channels);
                                } else {
                                    found.add(cbt);
                                }
                            } else {
                                found.add(cbt);
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Excluding the root Callback type means no set is ever keyed by Callback itself.
     */
    private boolean isCallbackInterface(Class<?> clz) {
        return Callback.class.isAssignableFrom(clz) && !clz.equals(Callback.class);
    }

    /**
     * Returns a fresh list of every channel that has a set for inf, including sets that are now
     * empty.
     */
    public <T extends Callback> ArrayList<Channel> getAllChannelsForInterface(Class<T> inf) {
        ConcurrentHashMap<Channel, CopyOnWriteArraySet<Callback>> map = callbackContainer.get(inf);
        ArrayList<Channel> channels = new ArrayList<Channel>();

        if (map != null) {
            channels.addAll(map.keySet());
        }
        return channels;
    }
}
