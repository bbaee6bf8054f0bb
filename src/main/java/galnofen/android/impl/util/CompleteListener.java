package galnofen.android.impl.util;

/**
 * Receives the end of an asynchronous job: its result, or the error that stopped it.
 */
public interface CompleteListener<T, E> {

    void onComplete(T result, E error);
}
