package galnofen.android.virtualgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A restore reports the non-consumable goods Google Play says are owned, once the server took their receipts.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreVirtualGoodsTest {

    private BillingTestHost iap;

    @Before
    public void setUp() throws Exception {
        iap = BillingTestHost.start();
    }

    @After
    public void tearDown() {
        iap.stop();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void restoresWhatIsOwnedNothingElseAndFailsWithoutBilling() throws Exception {
        BillingTestHost.Results results = new BillingTestHost.Results();

        // With nothing owned, the restore succeeds with an empty list rather than an error.
        VirtualGoods.restore().setCallback(results).execute();
        iap.awaitCall(results, 1);
        assertNull(results.errors.get(0));
        assertTrue(((List<VirtualGood>) results.goods.get(0)).isEmpty());

        iap.billing.own("no_ads");
        VirtualGoods.restore().setCallback(results).execute();
        iap.awaitCall(results, 2);
        assertNull(results.errors.get(1));
        List<VirtualGood> restored = (List<VirtualGood>) results.goods.get(1);
        assertEquals(1, restored.size());
        assertEquals("no_ads", restored.get(0).getVirtualGoodId());

        // Unavailable billing makes the restore fail instead of returning an empty list.
        iap.billing.setBillingAvailable(false);
        VirtualGoods.restore().setCallback(results).execute();
        iap.awaitCall(results, 3);
        assertTrue(results.errors.get(2) instanceof RestoreFailedException);
    }
}
