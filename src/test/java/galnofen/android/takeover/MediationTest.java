/*
 * Checks two parts of takeover mediation that need no activity: which plugin keys a weighted
 * selector may pick, and how a plugin key is split into plugin, feature and param.
 */
package galnofen.android.takeover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import galnofen.android.impl.mediation.LegacySelector;
import galnofen.android.takeover.impl.TakeoverRequest;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The mediation rules the takeover plugins rest on.
 */
public class MediationTest {

    @Test
    public void selectorPicksOnlyKeysOfPositiveWeight() throws Exception {
        // Weights 0 and -1 drop their keys, so only the key of weight 2 is left and all twenty
        // draws must return it. A selector left with no keys returns null.
        LegacySelector selector = new LegacySelector(new JSONObject("{\"featured\":0,\"heyzap:rewardedVideo\":2,\"tapjoy\":-1}"));
        assertEquals(Collections.singletonList("heyzap:rewardedVideo"), selector.getPluginKeys());
        for (int i = 0; i < 20; i++) {
            assertEquals("heyzap:rewardedVideo", selector.select());
        }
        assertNull(new LegacySelector(new JSONObject("{\"featured\":0}")).select());
    }

    @Test
    public void pluginKeyGivesPluginFeatureAndParam() {
        // The key is split at colons into at most three parts, so a:b:c:d gives a, b and c:d.
        // Parts that are absent come back as null.
        TakeoverRequest request = new TakeoverRequest(null, null, null, null, null, null, "video_ads");
        request.setPluginKey("tapjoy:takeover:offer:wall");
        assertEquals(Arrays.asList("tapjoy", "takeover", "offer:wall"), Arrays.asList(request.getPlugin(), request.getFeature(), request.getParam()));
        request.setPluginKey("heyzap:rewardedVideo");
        assertEquals(Arrays.asList("heyzap", "rewardedVideo", null), Arrays.asList(request.getPlugin(), request.getFeature(), request.getParam()));
        request.setPluginKey("featured");
        assertEquals(Arrays.asList("featured", null, null), Arrays.asList(request.getPlugin(), request.getFeature(), request.getParam()));
    }
}
