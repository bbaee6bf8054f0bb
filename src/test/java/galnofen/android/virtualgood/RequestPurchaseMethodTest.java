package galnofen.android.virtualgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galnofen.android.Callbacks;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.method.MethodRouter;

/**
 * A web page's <code>galnofen+hmi://requestPurchase</code> link buys the virtual good as the application does.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestPurchaseMethodTest {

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
    public void aWebPageLinkStartsThePurchase() throws Exception {
        BillingTestHost.Results results = new BillingTestHost.Results();
        Callbacks.set(results);
        iap.billing.setPurchasesPaid(true);

        boolean handled = MethodRouter.routeHmi(null, Uri.parse("galnofen+hmi://requestPurchase?packageId=no_ads"),
                GalnofenInternal.getInstance().getGalnofenServices().getMethodHandlerRegistry());
        iap.finishPurchaseScreen();
        iap.awaitCall(results, 1);

        assertTrue(handled);
        assertNull(results.errors.get(0));
        assertEquals("no_ads", ((VirtualGood) results.goods.get(0)).getVirtualGoodId());
        assertTrue(iap.billing.isOwned("no_ads"));
    }
}
