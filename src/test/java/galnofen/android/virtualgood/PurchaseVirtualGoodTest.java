/*
 * Takes one good through each purchase outcome. An unpaid purchase screen gives
 * PurchaseCancelledException with no server message, a paid one sends one grant message and
 * returns the good, and a third purchase fails as already owned. Results is set as the app's
 * global callback, so purchase results arrive there and line up by call index. The test then
 * checks that a stored Checkout transaction is queued only once across two resume calls.
 */
package galnofen.android.virtualgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import galnofen.android.Callbacks;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.modules.VirtualGoodModule;
import galnofen.android.virtualgood.impl.PostPurchaseProcessor;
import galnofen.android.virtualgood.impl.data.IapTransaction;

/**
 * A purchase goes through Google Play's purchase screen, and a paid one through the server's transaction;
 * the result reaches the purchase callback registered by the application.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseVirtualGoodTest {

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
    public void unpaidIsCancelledPaidIsVerifiedAndThenOwned() throws Exception {
        BillingTestHost.Results results = new BillingTestHost.Results();
        Callbacks.set(results);
        // find uses its own Results, so it adds no entry to the list checked below.
        VirtualGood noAds = iap.find("no_ads");

        noAds.purchase(iap.activity).execute();
        // Ends the purchase screen; because purchases are not yet set as paid, the result is a
        // cancel.
        iap.finishPurchaseScreen();
        iap.awaitCall(results, 1);
        assertTrue(results.errors.get(0) instanceof PurchaseCancelledException);
        // A cancelled purchase sends nothing to the server.
        assertTrue(iap.host.getServer().getMessages().isEmpty());

        iap.billing.setPurchasesPaid(true);
        noAds.purchase(iap.activity).execute();
        iap.finishPurchaseScreen();
        iap.awaitCall(results, 2);
        assertNull(results.errors.get(1));
        assertEquals(noAds, results.goods.get(1));
        assertEquals(1, iap.host.getServer().getMessages().size());
        // The single message has type c and lists no_ads as its product: the grant of the paid
        // purchase.
        JSONObject grant = iap.host.getServer().getMessages().get(0);
        assertEquals("c", grant.getString("ty"));
        assertEquals("no_ads", grant.getJSONObject("body").getJSONArray("products").getJSONObject(0).getString("productId"));

        noAds.purchase(iap.activity).execute();
        // There is no finishPurchaseScreen here, because the result for a good already owned
        // arrives without any purchase screen.
        iap.awaitCall(results, 3);
        assertTrue(results.errors.get(2) instanceof VirtualGoodAlreadyOwnedException);

        // a stored transaction is queued once, however often the stored transactions are loaded
        VirtualGoodModule module = VirtualGoodModule.getModule();
        module.getIapStore().save(new IapTransaction("tx-stored", "no_ads", "no_ads", "", IapTransaction.TransactionState.Checkout,
                "googleiap", "", null, null, null, null, true));
        PostPurchaseProcessor processor = new PostPurchaseProcessor(module, GalnofenInternal.getInstance().getGalnofenServices());
        // resume loads the stored transactions; calling it twice checks that the same transaction
        // is not queued again.
        processor.resume();
        processor.resume();
        int queued = 0;
        // Counts the log lines that announce the stored transaction being added; exactly one is
        // expected.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            queued += item.msg.contains("add transaction: IapTransaction{transactionId=tx-stored") ? 1 : 0;
        }
        assertEquals(1, queued);
    }
}
