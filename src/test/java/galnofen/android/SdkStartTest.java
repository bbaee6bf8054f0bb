/*
 * The first test boots through an activity, creates a second activity, and checks that the
 * services object is unchanged, the appevent plugin is loaded, the back press is not consumed, and
 * the optout modvar holds its default flags. The second builds a context, envars and discovery by
 * hand, without booting, and checks that a probe entry in the envars is discovered.
 */
package galnofen.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.plugin.GalnofenDiscovery;
import galnofen.android.impl.plugin.PluginDiscovery;
import galnofen.android.impl.plugins.AppeventPlugin;
import galnofen.android.impl.services.Envars;

/**
 * The first LifecycleHooks.onCreate starts Galnofen, once, with an adult's opt-out state; an envars plugin is found
 * on the Android version it needs at least.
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

        // A second onCreate; assertSame below shows it must reuse, not replace, the services from
        // the first boot.
        host.createActivity();

        assertSame(services, GalnofenInternal.getInstance().getGalnofenServices());
        assertNotNull(services.getPluginManager().<AppeventPlugin>getPlugin("appevent"));
        // false means the hooks did not consume the back press, so HookedActivity falls through to
        // the default handling.
        assertFalse(LifecycleHooks.onBackPressed(first));

        // the optout header of an adult who allows ad tracking and made no choice
        JSONObject optout = services.getModvarsManager().get("optout").getValues();
        assertTrue(optout.getBoolean("advIdTrack"));
        assertFalse(optout.getBoolean("adTracking"));
    }

    @Test
    public void aPluginIsFoundOnTheAndroidVersionItNeedsAtLeast() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        GalnofenContext context = new GalnofenContext(app, new DefaultAppConfig());
        // The other constructor arguments are null; discovery gets only the context, these envars
        // and a GalnofenDiscovery over the application.
        Envars envars = new Envars(null, null, context, null, null);
        // An empty probe object is enough to make discovery look for that plugin.
        envars.setEnvars(new JSONObject("{\"probe\":{}}"));
        PluginDiscovery discovery = new PluginDiscovery(context, envars, new GalnofenDiscovery(app));

        discovery.discover();

        // Non-null metadata means probe was found, which relies on Robolectric's default Android
        // version meeting the plugin's minimum.
        assertNotNull(discovery.getMetadataByName("probe"));
    }
}
