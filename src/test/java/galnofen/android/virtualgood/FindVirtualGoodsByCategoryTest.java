package galnofen.android.virtualgood;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galnofen.android.GalnofenTestHost;
import galnofen.android.impl.GalnofenInternal;

/**
 * A virtual good is found by the categories (the envars' sections) it is in.
 */
@RunWith(RobolectricTestRunner.class)
public class FindVirtualGoodsByCategoryTest {

    private BillingTestHost iap;

    @Before
    public void setUp() throws Exception {
        GalnofenTestHost host = GalnofenTestHost.start();
        JSONObject envars = host.getServer().getEnvars();
        envars.getJSONObject("virtualstore").getJSONObject("packages").getJSONObject("no_ads").put("section", new JSONArray().put("gems").put("featured"));
        host.getServer().setEnvars(envars);
        iap = BillingTestHost.start(host);
    }

    @After
    public void tearDown() {
        iap.stop();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aGoodInTwoAskedCategoriesIsFoundOnce() throws Exception {
        iap.host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GalnofenInternal.getInstance().getGalnofenServices().getEnvars().getJson("virtualstore").toString().contains("featured");
            }
        });
        BillingTestHost.Results results = new BillingTestHost.Results();

        VirtualGoods.find().setCategories("gems", "featured").setCallback(results).execute();
        iap.awaitCall(results, 1);

        assertEquals(1, ((List<VirtualGood>) results.goods.get(0)).size());
    }
}
