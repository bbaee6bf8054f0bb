/*
 * Checks two ways a takeover request fails before anything loads. An event mapped to a mediation
 * whose only key matches no plugin fails with TakeoverException. With no active network, a request
 * fails with PluginException. In both cases the request still ends after the failure.
 */
package galnofen.android.takeover;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.Arrays;
import java.util.concurrent.Callable;

import galnofen.android.Callbacks;
import galnofen.android.GalnofenTestHost;
import galnofen.android.appevent.AppEvents;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.util.JsonHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With no takeover to show, the request fails with the reason and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class TakeoverUnavailableTest {

    private GalnofenTestHost host;

    @Before
    public void setUp() throws Exception {
        host = GalnofenTestHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void unknownPluginOrOfflineFailsAndEnds() throws Exception {
        // Maps moregames to loadTakeover with a mediation whose single key arcade has weight 1, so
        // the selector always picks it. The failure expected below shows that no plugin answers to
        // that key.
        JSONObject envars = host.getServer().getEnvars();
        envars.getJSONObject("appevent").getJSONObject("events").put("moregames",
                new JSONArray("[{\"method\":\"loadTakeover\",\"params\":{\"mediation\":{\"arcade\":1}}}]"));
        host.getServer().setEnvars(envars);
        GalnofenTestHost.HookedActivity activity = host.createActivity().get();
        // The server's envars reach the client asynchronously. The test waits until the client's
        // copy has the moregames mapping; otherwise the event would run against the old envars.
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return JsonHelper.traverse(GalnofenInternal.getInstance().getGalnofenServices().getEnvars().getEnvars(),
                        "appevent", "events", "moregames").asJSONArray() != null;
            }
        });
        TakeoverTestSupport.Recorder unknownPlugin = new TakeoverTestSupport.Recorder(activity, true);
        Callbacks.set(unknownPlugin);
        AppEvents.report("moregames", activity).execute();
        host.runUntil(unknownPlugin.ended());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info makes the device look offline for the next request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TakeoverTestSupport.Recorder offline = new TakeoverTestSupport.Recorder(activity, true);
        Callbacks.set(offline);
        // moreapps maps to a web takeover that loads in WebTakeoverTest, so here the missing
        // network is the cause of the failure.
        AppEvents.report("moreapps", activity).execute();
        host.runUntil(offline.ended());

        assertEquals(Arrays.asList("start moregames", "fail TakeoverException", "end"), unknownPlugin.calls);
        assertEquals(Arrays.asList("start moreapps", "fail PluginException", "end"), offline.calls);
    }
}
