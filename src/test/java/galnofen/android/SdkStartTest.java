package galnofen.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.plugins.AppeventPlugin;

/**
 * The first LifecycleHooks.onCreate starts Galnofen, once, with an adult's opt-out state.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private GalnofenTestHost host;

    @Before
    public void setUp() throws Exception {
        host = GalnofenTestHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void firstOnCreateBootsOnceAndLoadsTheEnvarsPlugins() throws Exception {
        GalnofenTestHost.HookedActivity first = host.createActivity().get();
        GalnofenServices services = GalnofenInternal.getInstance().getGalnofenServices();

        host.createActivity();

        assertSame(services, GalnofenInternal.getInstance().getGalnofenServices());
        assertNotNull(services.getPluginManager().<AppeventPlugin>getPlugin("appevent"));
        assertFalse(LifecycleHooks.onBackPressed(first));

        // the optout header of an adult who allows ad tracking and made no choice
        JSONObject optout = services.getModvarsManager().get("optout").getValues();
        assertTrue(optout.getBoolean("advIdTrack"));
        assertFalse(optout.getBoolean("adTracking"));
    }
}
