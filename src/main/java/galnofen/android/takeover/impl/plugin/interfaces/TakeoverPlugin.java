package galnofen.android.takeover.impl.plugin.interfaces;

import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.impl.TakeoverRequest;

/**
 * A plugin that shows takeovers. It reports the outcome through
 * {@link TakeoverRequest#getCallback()}.
 */
public interface TakeoverPlugin {

    /**
     * Fills what the mediation config left open (the feature, for one).
     */
    TakeoverRequest setDefaultValues(TakeoverRequest takeoverRequest);

    boolean isAvailable(TakeoverRequest takeoverRequest);

    void loadTakeover(TakeoverRequest takeoverRequest);

    TakeoverAvailability getAvailability(TakeoverRequest takeoverRequest);
}
