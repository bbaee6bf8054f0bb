/*
 * Checks that a virtual good mapped in the googleiap envars to a different store SKU is priced and
 * restored under that SKU. The billing service knows only the store SKU, yet find and restore both
 * return the good no_ads, with that SKU's price.
 */
package galnofen.android.virtualgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galnofen.android.GalnofenTestHost;
import galnofen.android.impl.GalnofenInternal;

/**
 * A virtual good sold under another Google Play SKU (the plugin's envars "skus") is priced and restored
 * under that SKU.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStoreSkuTest {

    private BillingTestHost iap;

    @Before
    public void setUp() throws Exception {
        GalnofenTestHost host = GalnofenTestHost.start();
        JSONObject envars = host.getServer().getEnvars();
        // Maps the good id no_ads to the store SKU; only the store SKU is given to the billing
        // service below.
        envars.getJSONObject("googleiap").put("skus", new JSONObject().put("no_ads", "whatsbooks.remove_ads"));
        host.getServer().setEnvars(envars);
        iap = BillingTestHost.start(host);
    }

    @After
    public void tearDown() {
        iap.stop();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void theGoodIsPricedAndRestoredUnderItsStoreSku() throws Exception {
        // Waits until the client holds the new envars, or the SKU mapping would not be applied.
        iap.host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GalnofenInternal.getInstance().getGalnofenServices().getEnvars().getJson("googleiap").has("skus");
            }
        });
        iap.billing.putSku("whatsbooks.remove_ads", "inapp", "Remove ads", "No ads", "$2.49", 2490000, "USD");
        // Owning the store SKU is what restore reports, and it must come back as the good no_ads.
        iap.billing.own("whatsbooks.remove_ads");
        BillingTestHost.Results results = new BillingTestHost.Results();

        VirtualGoods.find().setVirtualGoodIds("no_ads").setCallback(results).execute();
        iap.awaitCall(results, 1);
        VirtualGoods.restore().setCallback(results).execute();
        iap.awaitCall(results, 2);

        VirtualGood found = ((List<VirtualGood>) results.goods.get(0)).get(0);
        assertEquals("$2.49", found.getAppStoreLocalizedData().getPriceAndCurrency().getPrice());
        assertNull(results.errors.get(1));
        // The restored good equals the found one, so the mapping also works from the store SKU
        // back to the good id.
        assertEquals(found, ((List<VirtualGood>) results.goods.get(1)).get(0));
    }
}
