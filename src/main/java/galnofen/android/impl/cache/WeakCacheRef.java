package galnofen.android.impl.cache;

import java.lang.ref.WeakReference;

/**
 * An object to keep in {@link ObjectCache} through a weak reference only.
 */
public class WeakCacheRef<T> extends WeakReference<T> {

    private final Class<T> type;

    public WeakCacheRef(Class<T> type, T value) {
        super(value);
        this.type = type;
    }

    Class<T> getType() {
        return type;
    }
}
