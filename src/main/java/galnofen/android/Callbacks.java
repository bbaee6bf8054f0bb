package galnofen.android;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.callback.CallbackCenter;

/**
 * Registers the application's callbacks.
 */
public final class Callbacks {

    private Callbacks() {
    }

    /**
     * Registers the callback for every {@link Callback} interface it implements,
     * replacing the callback registered earlier for each of those interfaces.
     */
    public static void set(Callback callback) {
        getCallbackCenter().setCallback(callback);
    }

    /**
     * Removes the callbacks registered for the given interface.
     */
    public static void remove(Class<? extends Callback> type) {
        getCallbackCenter().removeCallbacks(type);
    }

    private static CallbackCenter getCallbackCenter() {
        return GalnofenInternal.getInstance().getGalnofenServices().getCallbackCenter();
    }
}
