package galnofen.android.impl.mediation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * Picks the plugin of a takeover from a mediation config
 * <code>{"&lt;plugin&gt;[:&lt;feature&gt;[:&lt;param&gt;]]": weight, ...}</code>:
 * one plugin key at random, in proportion to the weights. Keys of weight 0 or
 * less are never picked.
 */
public class LegacySelector {

    private static final Random RANDOM = new Random();

    private final List<String> pluginKeys = new ArrayList<String>();
    private final List<Integer> weights = new ArrayList<Integer>();
    private int totalWeight;

    public LegacySelector(JSONObject config) {
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            int weight = config.optInt(key);
            if (weight > 0) {
                pluginKeys.add(key);
                weights.add(weight);
                totalWeight += weight;
            }
        }
    }

    /**
     * @return the plugin keys that can be picked
     */
    public List<String> getPluginKeys() {
        return pluginKeys;
    }

    /**
     * @return a plugin key, or null when the config has none of positive weight
     */
    public String select() {
        if (totalWeight > 0) {
            int pick = RANDOM.nextInt(totalWeight);
            for (int i = 0; i < pluginKeys.size(); i++) {
                pick -= weights.get(i);
                if (pick < 0) {
                    return pluginKeys.get(i);
                }
            }
        }
        return null;
    }
}
