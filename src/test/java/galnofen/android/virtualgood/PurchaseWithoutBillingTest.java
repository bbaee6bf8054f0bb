package galnofen.android.virtualgood;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import galnofen.android.impl.modules.VirtualGoodModule;

/**
 * Buying in an activity that came up while Google Play billing was unavailable says the store is not available;
 * consuming then, or with no activity current, is left for later.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseWithoutBillingTest {

    private BillingTestHost iap;

    @Before
    public void setUp() throws Exception {
        iap = BillingTestHost.start();
    }

    @After
    public void tearDown() {
        iap.stop();
    }

    @Test
    public void buyingWithoutBillingFindsNoStore() throws Exception {
        VirtualGood noAds = iap.find("no_ads");
        iap.billing.setBillingAvailable(false);
        ActivityController<BillingTestHost.BillingActivity> controller = Robolectric.buildActivity(BillingTestHost.BillingActivity.class).setup();
        BillingTestHost.BillingActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        BillingTestHost.Results results = new BillingTestHost.Results();

        noAds.purchase(activity).setCallback(results).execute();
        iap.awaitCall(results, 1);

        assertTrue(results.errors.get(0) instanceof AppStoreNotAvailableException);

        // consuming is left for later, without billing and then with no activity current
        VirtualGoodModule.getModule().consumePackages();
        controller.pause().stop().destroy();
        VirtualGoodModule.getModule().consumePackages();
    }
}
