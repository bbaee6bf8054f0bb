package galnofen.android.virtualgood;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.android.vending.billing.GooglePlayBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.GalnofenTestHost;
import galnofen.android.LifecycleHooks;
import galnofen.android.impl.GalnofenInternal;

/**
 * Galnofen booted against the backend replacement, with Google Play's billing stand-in, in an activity
 * that hands its results to Galnofen as the application's activities do.
 */
final class BillingTestHost {

    /** An activity of the application: it also forwards its activity results. */
    public static class BillingActivity extends GalnofenTestHost.HookedActivity {

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            LifecycleHooks.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /** Records what the virtual goods callbacks receive: the goods (or good) and the error of each call. */
    static class Results implements FindVirtualGoodsCallback, PurchaseVirtualGoodCallback, RestoreVirtualGoodsCallback {
        final List<Object> goods = new ArrayList<Object>();
        final List<GalnofenException> errors = new ArrayList<GalnofenException>();

        @Override
        public void onFindVirtualGoods(List<VirtualGood> virtualGoods, CallbackContext callbackContext, GalnofenException e) {
            add(virtualGoods, e);
        }

        @Override
        public void onPurchaseVirtualGood(VirtualGood virtualGood, CallbackContext callbackContext, GalnofenException e) {
            add(virtualGood, e);
        }

        @Override
        public void onRestoreVirtualGoods(List<VirtualGood> virtualGoods, CallbackContext callbackContext, GalnofenException e) {
            add(virtualGoods, e);
        }

        private synchronized void add(Object result, GalnofenException e) {
            goods.add(result);
            errors.add(e);
        }

        synchronized int size() {
            return goods.size();
        }
    }

    final GalnofenTestHost host;
    final GooglePlayBillingService billing;
    final BillingActivity activity;
    private ShadowActivity.IntentSenderRequest finishedScreen;

    private BillingTestHost(GalnofenTestHost host, GooglePlayBillingService billing, BillingActivity activity) {
        this.host = host;
        this.billing = billing;
        this.activity = activity;
    }

    static BillingTestHost start() throws Exception {
        return start(GalnofenTestHost.start());
    }

    /** Boots Galnofen against the host's server, which may have been given other envars. */
    static BillingTestHost start(GalnofenTestHost host) throws Exception {
        GooglePlayBillingService billing = GooglePlayBillingService.register(RuntimeEnvironment.getApplication());
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GalnofenInternal.isReady();
            }
        });
        return new BillingTestHost(host, billing, activity);
    }

    /** Waits for the results' next call. */
    void awaitCall(final Results results, final int calls) throws Exception {
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() >= calls;
            }
        });
    }

    /** Finds the virtual good. */
    @SuppressWarnings("unchecked")
    VirtualGood find(String virtualGoodId) throws Exception {
        Results results = new Results();
        VirtualGoods.find().setVirtualGoodIds(virtualGoodId).setCallback(results).execute();
        awaitCall(results, 1);
        return ((List<VirtualGood>) results.goods.get(0)).get(0);
    }

    /** Waits until a new purchase screen shows, then the user ends it (paid or not, as the billing stand-in says). */
    void finishPurchaseScreen() throws Exception {
        finishPurchaseScreen(activity);
    }

    /** The same, for a purchase screen shown over the given activity. */
    void finishPurchaseScreen(final Activity over) throws Exception {
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowActivity.IntentSenderRequest request = shadowOf(over).getLastIntentSenderRequest();
                return request != null && request != finishedScreen;
            }
        });
        finishedScreen = shadowOf(over).getLastIntentSenderRequest();
        billing.finishPurchaseFlow(over);
    }

    void stop() {
        host.stop();
    }
}
