package galnofen.android;

/**
 * Common interface of every Galnofen callback. Implement the callback
 * interfaces you need and register the object with {@link Callbacks#set(Callback)}.
 */
public interface Callback {
}
