/*
 * Checks Heyzap when its envars lack the app id at first. The envars without appId are put on the
 * server and also saved to the store under the key Galnofen uses for envars. A video_ads request
 * is then made, and it must fail. Afterwards appId is put back on the server, the envars are
 * refreshed, and a new activity is created. Once IncentivizedAd reports a video available, a
 * second request must show its dialog. The test expects exactly one recorded failure.
 */
package galnofen.android.impl.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.heyzap.sdk.ads.IncentivizedAd;

import galnofen.android.Callbacks;
import galnofen.android.DefaultAppConfig;
import galnofen.android.GalnofenTestHost;
import galnofen.android.appevent.AppEvents;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.services.Envars;
import galnofen.android.impl.services.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Heyzap started from envars without its app id fails the video asked for meanwhile, and plays videos once the
 * app id arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class HeyzapAppIdTest {

    private GalnofenTestHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void videoPlaysOnceTheAppIdArrives() throws Exception {
        host = GalnofenTestHost.start();
        JSONObject envars = host.getServer().getEnvars();
        envars.getJSONObject("heyzap").remove("appId");
        host.getServer().setEnvars(envars);
        // Writes the appId-less envars to the store too, under the key keepFromAnEarlierRun
        // builds.
        keepFromAnEarlierRun(envars);
        Activity activity = host.createActivity().get();
        AppTakeoverCallback callback = new AppTakeoverCallback(activity);
        Callbacks.set(callback);
        // Made before any app id exists; this is the single failure the final assertion expects.
        AppEvents.report("video_ads", activity).execute();

        envars.getJSONObject("heyzap").put("appId", "whatsbooks-heyzap");
        host.getServer().setEnvars(envars);
        // The refresh is asked for directly, then runUntil polls until the heyzap object in the
        // refreshed envars has appId.
        GalnofenInternal.getInstance().getGalnofenServices().getEnvars().updateEnvars();
        host.runUntil(() -> GalnofenInternal.getInstance().getGalnofenServices().getEnvars().getJson("heyzap").has("appId"));
        // Another activity is created after the app id arrives, and the test then waits for
        // IncentivizedAd to report a video before asking again.
        host.createActivity();
        host.runUntil(IncentivizedAd::isAvailable);
        AppEvents.report("video_ads", activity).execute();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, callback.failures.size());
    }

    /** Stores the envars as Galnofen keeps the server's envars for its next start. */
    private static void keepFromAnEarlierRun(JSONObject envars) throws Exception {
        GalnofenContext context = new GalnofenContext(RuntimeEnvironment.getApplication(), new DefaultAppConfig());
        // Package name, version name and version code joined by hyphens; for example, package
        // com.example, version 1.0 and code 3 give "com.example-1.0-3".
        String key = String.format("%s-%s-%d", context.getPackageName(), context.getPackageVersionName(), context.getPackageVersionCode());
        // The Envars passed to save is built with only the context non-null.
        new Store(context).save(key, envars.toString(), new Envars(null, null, context, null, null));
    }
}
