/*
 * Boots the SDK with a config rated Child whose bundled envars also name a probe plugin. It then
 * checks that the appevent plugin loads, while asking for probe throws PluginException and logs
 * the age-rating refusal.
 */
package galnofen.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.PluginException;
import galnofen.android.impl.plugin.PluginManager;
import galnofen.android.impl.util.Logger;

/**
 * With a Child age rating only the child-safe plugins load.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildSafeTest {

    public static class ChildConfig extends DefaultAppConfig {
        @Override
        public AgeRating getAgeRating() {
            return AgeRating.Child;
        }

        @Override
        public String getBundledEnvars() {
            // Inserts an empty probe entry right after the first opening brace of the bundled
            // JSON, for example {"a":1} becomes {"probe":{},"a":1}.
            return super.getBundledEnvars().replaceFirst("\\{", "{\"probe\":{},");
        }
    }

    private GalnofenTestHost host;

    @Before
    public void setUp() throws Exception {
        // Set before any boot, so the level applies from the SDK's first log message.
        Logger.logLevel = Logger.LogLevel.Debug;
        host = GalnofenTestHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void childRatingLoadsOnlyChildSafePlugins() throws Exception {
        // Boots explicitly with ChildConfig before createActivity; since the SDK boots once per
        // process, this boot, not the activity's, is the one expected to count.
        GalnofenInternal.getInstance().boot(RuntimeEnvironment.getApplication(), new ChildConfig());
        host.createActivity();
        PluginManager pluginManager = GalnofenInternal.getInstance().getGalnofenServices().getPluginManager();

        assertNotNull(pluginManager.getPlugin("appevent"));
        try {
            pluginManager.getPlugin("probe");
            fail("probe is not child-safe");
        } catch (PluginException expected) {
            assertTrue(logged("probe cannot be loaded. Required age rating is not met."));
        }
    }

    /**
     * Returns true as soon as any captured log message contains the text.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
