/*
 * Holds objects in a concurrent map keyed by generated ids. Each put returns a new Key, and
 * getAndFreeStorage hands an object out once by removing it.
 */
package galnofen.android.impl.callback.storage;

import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.impl.util.Logger;

public class Storage<T> {

    private static final Logger LOGGER = new Logger(Storage.class);
    private final ConcurrentHashMap<String, T> storage = new ConcurrentHashMap<String, T>();
    private final String name;

    public Storage(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public Key put(T object) {
        Key key = new Key(this.name);
        // A null object still gets a key but stores nothing, so fetching with that key yields
        // null.
        if (object != null) {
            storage.put(key.id, object);
        }
        return key;
    }

    public T getAndFreeStorage(Key key) {
        T object = null;
        // A key issued by a storage with another name never matches, even if its id does.
        if (this.name.equals(key.issuer)) {
            if (storage.containsKey(key.id)) {
                object = storage.remove(key.id);
            }
        }
        return object;
    }
}
