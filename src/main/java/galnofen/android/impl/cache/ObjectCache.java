/*
 * Keeps objects in one map per cache type, from key to an Entry that records the value (held
 * strongly or weakly) and the time it was stored. Writes go through cache or cacheIfRegistered.
 * These find the key by reflection and replace any older entry with the same key. Reads through
 * getValue drop and hide entries whose weak value was collected or whose age is past the type's
 * expiry. Strategy, expiry and registration are per-type settings that can change at any time.
 * Expiry is checked when an entry is read, so a change also applies to entries already stored.
 */
package galnofen.android.impl.cache;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import galnofen.android.impl.util.Logger;

/**
 * In-memory cache of objects by type and key. The key of an object is the
 * value of its method annotated with {@link ObjectCacheKey}, else of its
 * method <code>get&lt;Type&gt;Id()</code> (e.g. <code>App.getAppId()</code>).
 * Entries expire after the expiry of their type.
 */
public class ObjectCache {

    /**
     * With HARD the cache keeps the object alive. With WEAK the garbage collector may reclaim it,
     * and getValue then returns null. A type with no registered strategy is held as HARD.
     */
    public enum Strategy {
        HARD, WEAK
    }

    private static final Logger LOGGER = new Logger(ObjectCache.class);

    /**
     * Applies to each type that has no value set through updateDefaultExpiry.
     */
    private static final long DEFAULT_EXPIRY_MILLIS = TimeUnit.MINUTES.toMillis(30);

    /**
     * Cache type to (key to entry). An inner map is created on the first put for its type and is
     * not removed afterwards.
     */
    private final ConcurrentHashMap<Class<?>, ConcurrentHashMap<Object, Entry>> entries = new ConcurrentHashMap<Class<?>, ConcurrentHashMap<Object, Entry>>();
    /**
     * The types that cacheIfRegistered looks for. Because this is a set, registering a type twice
     * has no extra effect.
     */
    private final CopyOnWriteArraySet<Class<?>> cacheKeys = new CopyOnWriteArraySet<Class<?>>();
    private final ConcurrentHashMap<Class<?>, Strategy> strategies = new ConcurrentHashMap<Class<?>, Strategy>();
    private final ConcurrentHashMap<Class<?>, Long> expiries = new ConcurrentHashMap<Class<?>, Long>();

    /**
     * Objects of this type handed to callbacks are cached as they pass.
     */
    public void registerCacheKey(Class<?> type) {
        cacheKeys.add(type);
    }

    public void unregisterCacheKey(Class<?> type) {
        cacheKeys.remove(type);
    }

    public void registerReferenceStrategy(Class<?> type, Strategy strategy) {
        strategies.put(type, strategy);
    }

    public void updateDefaultExpiry(Class<?> type, TimeUnit unit, long duration) {
        // The duration is stored in milliseconds, e.g. (MINUTES, 5) becomes 300000.
        expiries.put(type, unit.toMillis(duration));
    }

    public <V> void cache(Class<V> type, V value) {
        // A value is held weakly only when WEAK was registered for exactly this class object. A
        // HARD or missing strategy keeps a strong reference.
        put(type, value, strategies.get(type) == Strategy.WEAK);
    }

    public <V> void cache(WeakCacheRef<V> ref) {
        // A value cached this way is always held weakly, whatever strategy its type has. If the
        // referent has already been collected, ref.get() returns null and put stores nothing.
        put(ref.getType(), ref.get(), true);
    }

    /**
     * Caches the value if its type was registered with {@link #registerCacheKey(Class)}.
     */
    @SuppressWarnings("unchecked")
    public void cacheIfRegistered(Object value) {
        if (value != null) {
            // A value can match several registered types, such as a class and an interface it
            // implements. It is then cached once under each of them, with a key worked out for
            // each type.
            for (Class<?> type : cacheKeys) {
                if (type.isInstance(value)) {
                    cache((Class<Object>) type, value);
                }
            }
        }
    }

    public <V> V getValue(Class<V> type, Object key) {
        ConcurrentHashMap<Object, Entry> typeEntries = entries.get(type);
        // A null key is checked for here because ConcurrentHashMap.get throws on null.
        Entry entry = (typeEntries != null && key != null) ? typeEntries.get(key) : null;
        Object value = null;
        if (entry != null) {
            value = entry.get();
            // An age equal to the expiry still counts as valid. With the 30-minute default, an
            // entry read 1800000 ms after it was stored is returned, and one read at 1800001 ms is
            // removed.
            if (value == null || System.currentTimeMillis() - entry.cachedAt > getExpiry(type)) {
                // The two-argument remove deletes the mapping only while it still points to this
                // entry. A newer entry stored by a concurrent put under the same key is therefore
                // kept.
                typeEntries.remove(key, entry);
                value = null;
            }
        }
        return type.cast(value);
    }

    private void put(Class<?> type, Object value, boolean weak) {
        // Null values are ignored, so cache(type, null) never removes an existing entry.
        if (value == null) {
            return;
        }
        try {
            Object key = getKey(type, value);
            // ConcurrentHashMap does not accept null keys, so an object whose key getter returns
            // null is not cached.
            if (key == null) {
                LOGGER.w("no cache key for %s", value);
                return;
            }
            ConcurrentHashMap<Object, Entry> typeEntries = entries.get(type);
            // putIfAbsent followed by a second get makes two threads that create the first inner
            // map for a type end up sharing one map.
            if (typeEntries == null) {
                entries.putIfAbsent(type, new ConcurrentHashMap<Object, Entry>());
                typeEntries = entries.get(type);
            }
            // Replaces any entry with the same key and resets its storage time, so re-caching an
            // object renews its expiry.
            typeEntries.put(key, new Entry(value, weak));
        } catch (Exception e) {
            // Failures while finding the key are logged, not thrown, so a cache call never fails
            // its caller. Examples are a missing getter or a getter that throws.
            LOGGER.w("cannot cache %s", value, e);
        }
    }

    private Object getKey(Class<?> type, Object value) throws Exception {
        // getMethods returns public methods, inherited ones included, in no particular order. The
        // first annotated one found is used, and it is invoked with no arguments.
        for (Method method : value.getClass().getMethods()) {
            if (method.getAnnotation(ObjectCacheKey.class) != null) {
                return method.invoke(value);
            }
        }
        // The getter name comes from the cache type, not from the value's own class. A value
        // cached under App calls getAppId() even when it is a subclass. A missing method throws
        // NoSuchMethodException, which put catches.
        return type.getMethod("get" + type.getSimpleName() + "Id").invoke(value);
    }

    private long getExpiry(Class<?> type) {
        Long expiry = expiries.get(type);
        return (expiry != null) ? expiry : DEFAULT_EXPIRY_MILLIS;
    }

    private static class Entry {
        private final Object value;
        private final WeakReference<Object> weakValue;
        /**
         * Set when the Entry is built, that is, at put time. This is what getValue measures the
         * age from.
         */
        private final long cachedAt = System.currentTimeMillis();

        Entry(Object value, boolean weak) {
            // Exactly one of value and weakValue is non-null, and that one decides how get() reads
            // the object back.
            this.value = weak ? null : value;
            this.weakValue = weak ? new WeakReference<Object>(value) : null;
        }

        Object get() {
            return (weakValue != null) ? weakValue.get() : value;
        }
    }
}
