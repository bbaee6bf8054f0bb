/*
 * Checks the Tapjoy plugin against a host shared by the whole class. The offers app event is
 * mapped to a loadTakeover call with offerwall mediation. The tapjoy envars map read_completed to
 * a ppa action and tab_shop to a tracked event, switch on autoSpendManagedCurrency, and give
 * offerwall rewards the default product no_ads. Currency tests set a reward on TJPlacement, show
 * and dismiss the offerwall, and then read the messages the BackendServer received to find the
 * credited quantity. Each test makes a new activity and callback, registered through
 * Callbacks.set.
 */
package galnofen.android.impl.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.tapjoy.TJPlacement;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;

import java.util.Collections;
import java.util.concurrent.Callable;

import galnofen.android.Callbacks;
import galnofen.android.GalnofenTestHost;
import galnofen.android.appevent.AppEvents;
import galnofen.backend.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Tapjoy placements as takeovers, the managed currency they earn turned into app credits, and the
 * app events Tapjoy tracks, all as the envars map them.
 */
@RunWith(RobolectricTestRunner.class)
public class TapjoyPluginTest {

    /** Galnofen boots once per test class, against this server. */
    private static GalnofenTestHost host;
    private Activity activity;
    private AppTakeoverCallback callback;

    @Before
    public void setUp() throws Exception {
        // The envars are changed only on the first setUp, since host is static and shared by every
        // test.
        if (host == null) {
            host = GalnofenTestHost.start();
            JSONObject envars = host.getServer().getEnvars();
            envars.getJSONObject("appevent").getJSONObject("events").put("offers", new JSONArray().put(new JSONObject()
                    .put("method", "loadTakeover").put("params", new JSONObject()
                            .put("mediation", new JSONObject().put("tapjoy:takeover:offerwall", 1)))));
            envars.getJSONObject("tapjoy")
                    .put("ppa", new JSONObject().put("read_completed", "ppa-read-completed"))
                    .put("events", new JSONObject().put("tab_shop", "shop_visit"))
                    .put("autoSpendManagedCurrency", true)
                    .put("rewards", new JSONObject().put("offerwall", new JSONObject().put("defaultProductId", "no_ads")));
            host.getServer().setEnvars(envars);
        }
        activity = host.createActivity().get();
        callback = new AppTakeoverCallback(activity);
        Callbacks.set(callback);
    }

    @AfterClass
    public static void tearDownClass() {
        host.stop();
    }

    @Test
    public void placementIsShownAsATakeoverAndItsCurrencyIsCredited() throws Exception {
        // The offerwall placement grants 5. With auto-spend on, the test expects a server message
        // whose first product is no_ads with qty 5.
        TJPlacement.setReward("offerwall", 5);
        AppEvents.report("offers", activity).execute();
        // Waits until any placement has been shown, then requires the shown list to be exactly
        // offerwall.
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Tapjoy.getShownPlacements().isEmpty();
            }
        });
        assertEquals(Collections.singletonList("offerwall"), Tapjoy.getShownPlacements());
        Dialog offerwall = ShadowDialog.getLatestDialog();
        offerwall.dismiss();

        final BackendServer server = host.getServer();
        // The credit reaches the server later than the dismissal, so the test polls until a
        // message arrives. The first message must have ty "c" and body.products[0] equal to no_ads
        // with qty 5.
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.getMessages().isEmpty();
            }
        });
        // By the time the credit arrives, the dismissal must have recorded one completed takeover.
        assertEquals(Collections.singletonList(true), callback.completions);
        JSONObject grant = server.getMessages().get(0);
        assertEquals("c", grant.getString("ty"));
        JSONObject product = grant.getJSONObject("body").getJSONArray("products").getJSONObject(0);
        assertEquals("no_ads", product.getString("productId"));
        assertEquals(5, product.getInt("qty"));
    }

    @Test
    public void currencyIsCreditedAgainAfterASpendFails() throws Exception {
        TJPlacement.setReward("offerwall", 5);
        watchOfferwall();
        // Running one task at a time, rather than idling, stops as soon as the dismissal is
        // recorded and leaves the tasks queued after it unrun while the app spends.
        while (callback.completions.isEmpty()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // the app spends the coins between the plugin's balance request and its spend, which fails
        Tapjoy.spendCurrency(5, new TJSpendCurrencyListener() {
            @Override
            public void onSpendCurrencyResponse(String currencyName, int balance) {
            }

            @Override
            public void onSpendCurrencyResponseFailure(String error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        final BackendServer server = host.getServer();
        // Messages sent so far are counted, so the assertion reads the first message after the
        // second offerwall; it must credit 5 again.
        final int credited = server.getMessages().size();
        watchOfferwall();
        host.runUntil(() -> server.getMessages().size() > credited);
        assertEquals(5, server.getMessages().get(credited).getJSONObject("body").getJSONArray("products").getJSONObject(0).getInt("qty"));
    }

    /** Shows the offerwall placement and closes it. */
    private void watchOfferwall() throws Exception {
        // Compares against the count so far, because the list of shown placements keeps growing
        // across calls in the shared host.
        final int shown = Tapjoy.getShownPlacements().size();
        AppEvents.report("offers", activity).execute();
        host.runUntil(() -> Tapjoy.getShownPlacements().size() > shown);
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void mappedAppEventsAreTrackedAsActionsAndEvents() throws Exception {
        AppEvents.report("read_completed", activity).execute();
        AppEvents.report("tab_shop", activity).execute();
        AppEvents.report("tab_titles", activity).execute();

        // read_completed maps to the ppa action and tab_shop to shop_visit. tab_titles has no
        // mapping in either, so each list holds exactly one entry.
        assertEquals(Collections.singletonList("ppa-read-completed"), Tapjoy.getCompletedActions());
        assertEquals(Collections.singletonList("shop_visit"), Tapjoy.getTrackedEvents());
    }
}
