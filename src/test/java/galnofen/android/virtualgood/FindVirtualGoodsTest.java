/*
 * Checks finding virtual goods by id and by category. A known id returns the good with its
 * localized price, value and currency, and an unknown id returns an empty list with no error. A
 * good listed in two of the asked categories comes back once. One Results object collects every
 * call, so index n of goods and errors belongs to the nth call.
 */
package galnofen.android.virtualgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Locale;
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
 * Virtual goods come from the envars' virtual store with Google Play's localized price, and are found by the
 * categories (the envars' sections) they are in.
 */
@RunWith(RobolectricTestRunner.class)
public class FindVirtualGoodsTest {

    private BillingTestHost iap;

    @Before
    public void setUp() throws Exception {
        GalnofenTestHost host = GalnofenTestHost.start();
        JSONObject envars = host.getServer().getEnvars();
        // Puts no_ads in the sections gems and featured, so asking for both categories would find
        // it twice unless duplicates are dropped.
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
    public void findsTheGoodWithItsLocalizedPriceAndNothingForAnUnknownId() throws Exception {
        BillingTestHost.Results results = new BillingTestHost.Results();

        VirtualGoods.find().setVirtualGoodIds("no_ads").setCallback(results).execute();
        iap.awaitCall(results, 1);
        VirtualGoods.find().setVirtualGoodIds("gold_coins").setCallback(results).execute();
        // Each call is awaited before the next, so results line up by index: 0 for no_ads and 1
        // for gold_coins.
        iap.awaitCall(results, 2);

        assertNull(results.errors.get(0));
        List<VirtualGood> found = (List<VirtualGood>) results.goods.get(0);
        assertEquals(1, found.size());
        PriceAndCurrency price = found.get(0).getAppStoreLocalizedData().getPriceAndCurrency();
        assertEquals("€1.99", price.getPrice());
        assertEquals("EUR", price.getCurrency());
        // getValue is the numeric price, 1.99, compared within 0.001 because it is a double.
        assertEquals(1.99, price.getValue(), 0.001);
        // The default locale is shared state for the whole JVM, so it is restored in finally and
        // later tests keep their own.
        Locale locale = Locale.getDefault();
        try {
            // shown with the fraction digits of its own currency, whatever the device's locale
            Locale.setDefault(Locale.JAPAN);
            // The Japanese yen has no fraction digits, so a format tied to that locale could drop
            // the .99; the output keeps the two digits of EUR.
            assertEquals("EUR 1.99", price.toString());
            Locale.setDefault(Locale.ENGLISH);
            assertEquals("EUR 1.99", price.toString());
        } finally {
            Locale.setDefault(locale);
        }
        assertNull(results.errors.get(1));
        // An unknown id is not an error: the callback gets an empty list and a null error.
        assertTrue(((List<VirtualGood>) results.goods.get(1)).isEmpty());

        // a good in two of the asked categories is found once
        iap.host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the client's virtualstore envars contain featured, meaning the
                // section change has arrived before searching by category.
                return GalnofenInternal.getInstance().getGalnofenServices().getEnvars().getJson("virtualstore").toString().contains("featured");
            }
        });
        VirtualGoods.find().setCategories("gems", "featured").setCallback(results).execute();
        iap.awaitCall(results, 3);
        // A size of 1 rather than 2 shows the good is listed once, though it is in both
        // categories.
        assertEquals(1, ((List<VirtualGood>) results.goods.get(2)).size());
    }
}
