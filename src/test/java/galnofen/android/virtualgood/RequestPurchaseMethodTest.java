package galnofen.android.virtualgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import galnofen.android.Callbacks;
import galnofen.android.GalnofenActivity;
import galnofen.android.appevent.AppEvents;
import galnofen.android.takeover.TakeoverTestSupport;

/**
 * A web page's <code>galnofen+hmi://requestPurchase</code> link buys the virtual good as the application does:
 * the purchase screen opens over the page, which stays, and the purchase callback gets the outcome.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TakeoverTestSupport.LoadingWebView.class)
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
    public void aPageLinkBuysOverThePage() throws Exception {
        BillingTestHost.Results results = new BillingTestHost.Results();
        // Results catches the purchase outcomes and the Recorder lets the takeover show. Both are
        // set before the page is opened.
        Callbacks.set(results);
        Callbacks.set(new TakeoverTestSupport.Recorder(iap.activity, true));
        // The privacypolicy app event brings up the takeover page whose web view the links are
        // followed in.
        AppEvents.report("privacypolicy", iap.activity).execute();
        GalnofenActivity page = TakeoverTestSupport.awaitShown(iap.host, iap.activity).get();
        // Idling the main looper lets the page lay out its web view before it is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = TakeoverTestSupport.findWebView(page.getWindow().getDecorView());

        TakeoverTestSupport.follow(webView, "galnofen+hmi://requestPurchase?packageId=no_ads");
        // Ends the purchase screen opened over the page. Purchases are not yet set to paid, so
        // this outcome is the cancel at index 0.
        iap.finishPurchaseScreen(page);
        iap.awaitCall(results, 1);
        iap.billing.setPurchasesPaid(true);
        TakeoverTestSupport.follow(webView, "galnofen+hmi://requestPurchase?packageId=no_ads");
        iap.finishPurchaseScreen(page);
        iap.awaitCall(results, 2);

        // The page is still there after both purchases; only the purchase screen over it closed.
        assertFalse(page.isFinishing());
        assertTrue(results.errors.get(0) instanceof PurchaseCancelledException);
        assertNull(results.errors.get(1));
        assertEquals("no_ads", ((VirtualGood) results.goods.get(1)).getVirtualGoodId());
        assertTrue(iap.billing.isOwned("no_ads"));
    }
}
