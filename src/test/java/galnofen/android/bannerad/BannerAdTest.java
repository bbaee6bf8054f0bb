/*
 * Drives the banner flow end to end: reporting an app event runs the loadBannerAd action from
 * envars, the SDK asks AppBannerCallback for a size through onInitBannerAd, then hands it a loaded
 * view or a failure. The callback records the outcome in its fields, and report clears the failure
 * and waits until either a view or a failure is set. setUp adds a banner_none event to the
 * server's envars once, when it starts the shared host. Each test gets a fresh activity and
 * registers the callback again.
 */
package galnofen.android.bannerad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.heyzap.sdk.ads.BannerAdView;

import java.util.concurrent.Callable;

import galnofen.android.Callbacks;
import galnofen.android.GalnofenException;
import galnofen.android.GalnofenTestHost;
import galnofen.android.appevent.AppEvents;
import galnofen.android.impl.ui.Dimension;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app event banner_ads loads a banner through the ad plugin its envars action names.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

    /** Galnofen boots once per test class, against this server. */
    private static GalnofenTestHost host;
    private Activity activity;
    private final AppBannerCallback callback = new AppBannerCallback();

    @Before
    public void setUp() throws Exception {
        if (host == null) {
            host = GalnofenTestHost.start();
            JSONObject envars = host.getServer().getEnvars();
            // Weights tapjoy 1 and heyzap 0 leave no plugin able to serve this banner, which the
            // failing test depends on.
            envars.getJSONObject("appevent").getJSONObject("events").put("banner_none", new JSONArray().put(new JSONObject()
                    .put("method", "loadBannerAd").put("params", new JSONObject()
                            .put("mediation", new JSONObject().put("tapjoy", 1).put("heyzap", 0)))));
            host.getServer().setEnvars(envars);
        }
        // The callback builds its views with this activity, so it must be set before report is
        // called.
        activity = host.createActivity().get();
        Callbacks.set(callback);
    }

    @AfterClass
    public static void tearDownClass() {
        host.stop();
    }

    @Test
    public void bannerEventLoadsAHeyzapBannerShownAtTheBottom() throws Exception {
        report("banner_ads");

        // inits counts onInitBannerAd calls, so exactly one size request per event is expected.
        assertEquals(1, callback.inits);
        assertTrue(callback.bannerView.getChildAt(0) instanceof BannerAdView);
        // The wrapper must hang directly off the content view, where addContentView in
        // onLoadBannerAd puts it.
        assertSame(activity.findViewById(android.R.id.content), callback.bannerView.getParent());
        assertNull(callback.failure);
    }

    @Test
    public void withoutAnAvailableAdPluginOrASizeTheBannerFails() throws Exception {
        // tapjoy serves no banners, heyzap has no weight
        report("banner_none");
        assertTrue(callback.failure instanceof BannerAdLoadingException);

        // JUnit makes a new test instance per test, so bannerView is still null here; with no size
        // given on init, the second report must fail with the dimension error and add no view.
        callback.size = null;
        report("banner_ads");
        assertTrue(callback.failure instanceof BannerAdDimensionNotSetException);
        assertNull(callback.bannerView);
    }

    private void report(String event) throws Exception {
        // Only failure is reset: the wait ends at the first non-null bannerView or failure, so a
        // failure left from an earlier report would end it at once.
        callback.failure = null;
        AppEvents.report(event, activity).execute();
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return callback.bannerView != null || callback.failure != null;
            }
        });
    }

    /** Does what the app's banner callback does: sets a full-width size and adds the banner at the bottom. */
    private class AppBannerCallback implements BannerAdCallback {
        Dimension size = new Dimension(320, 50);
        int inits;
        FrameLayout bannerView;
        GalnofenException failure;

        @Override
        public void onInitBannerAd(BannerAdEvent bannerAdEvent) {
            inits++;
            // size is null in the dimension test, so the event then gets null.
            bannerAdEvent.setBannerSize(size);
        }

        @Override
        public void onLoadBannerAd(BannerAdEvent bannerAdEvent, BannerAdResponse bannerAdResponse) {
            // Wraps the SDK's view in a FrameLayout placed at the bottom of the activity; setting
            // bannerView is what ends report's wait.
            bannerView = new FrameLayout(activity);
            bannerView.addView(bannerAdResponse.getBannerAdView());
            activity.addContentView(bannerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }

        @Override
        public void onDismissBannerAd(BannerAdEvent bannerAdEvent) {
        }

        @Override
        public void onFailBannerAd(BannerAdEvent bannerAdEvent, GalnofenException e) {
            failure = e;
        }
    }
}
