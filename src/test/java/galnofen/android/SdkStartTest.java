package galnofen.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.plugins.AppeventPlugin;

/**
 * The first LifecycleHooks.onCreate starts Galnofen, once.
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
    }
}
