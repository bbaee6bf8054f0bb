/*
 * Asks each plugin named in the selector's plugin keys how many takeovers it has ready for one
 * event, and adds the answers into one TakeoverAvailability tagged with that event.
 */
package galnofen.android.takeover.impl.mediation;

import galnofen.android.impl.mediation.LegacySelector;
import galnofen.android.impl.plugin.PluginManager;
import galnofen.android.impl.util.Logger;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

/**
 * Counts the takeovers the plugins of a mediation config have ready for an event.
 */
public class MediationCheck {

    private static final Logger LOGGER = new Logger(MediationCheck.class);

    private final PluginManager pluginManager;
    private final LegacySelector selector;
    private final String event;

    public MediationCheck(PluginManager pluginManager, LegacySelector selector, String event) {
        this.pluginManager = pluginManager;
        this.selector = selector;
        this.event = event;
    }

    /**
     * @return the sum of the plugins' counts, precise when every count is
     */
    public TakeoverAvailability checkAvailability() {
        TakeoverAvailability availability = new TakeoverAvailability(0, true);
        for (String pluginKey : selector.getPluginKeys()) {
            try {
                // A request with only the plugin manager, selector and event set is used to parse
                // the key and to receive the plugin's default values. It has no callback center,
                // channel, cargo or activity.
                TakeoverRequest takeoverRequest = new TakeoverRequest(null, pluginManager, null, null, null, selector, event);
                takeoverRequest.setPluginKey(pluginKey);
                TakeoverPlugin plugin = (TakeoverPlugin) pluginManager.getPlugin(takeoverRequest.getPlugin());
                TakeoverAvailability pluginAvailability = plugin.getAvailability(plugin.setDefaultValues(takeoverRequest));
                availability.setAvailableCount(availability.getAvailableCount() + pluginAvailability.getAvailableCount());
                // The total stays precise only while every plugin so far reports a precise count.
                // For counts 2 (precise) and 1 (not precise), the result is 3, not precise.
                availability.setPrecise(availability.isPrecise() && pluginAvailability.isPrecise());
            } catch (Exception e) {
                LOGGER.d(e);
                // A plugin that is missing or throws adds nothing to the count but makes the total
                // imprecise. With no plugin keys, the result is 0 and precise.
                availability.setPrecise(false);
            }
        }
        availability.setEvent(event);
        return availability;
    }
}
