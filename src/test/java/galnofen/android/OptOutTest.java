package galnofen.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galnofen.android.impl.GalnofenInternal;

/**
 * The <code>optout</code> header the SDK sends with its calls.
 */
@RunWith(RobolectricTestRunner.class)
public class OptOutTest {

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
    public void anAdultWhoAllowsAdTrackingIsNotOptedOutOfTargetedAds() throws Exception {
        host.createActivity();

        JSONObject optout = GalnofenInternal.getInstance().getGalnofenServices().getModvarsManager().get("optout").getValues();
        assertTrue(optout.getBoolean("advIdTrack"));
        assertFalse(optout.getBoolean("adTracking"));
    }
}
