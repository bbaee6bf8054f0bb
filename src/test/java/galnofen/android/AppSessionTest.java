/*
 * Takes the phone offline, backgrounds the activity, brings it back and backgrounds it again, then
 * reconnects and waits for the server to receive sess.end. The test asserts exactly one sess.end,
 * with a timestamp no earlier than the moment just before the second stop. So the end recorded at
 * the first stop is expected to be updated, not sent alongside a second one.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import galnofen.android.impl.GalnofenInternal;

/**
 * A session that goes to the background twice while its events wait offline ends once, at its last stop.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSessionTest {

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
    public void aSessionEndsOnceAtItsLastStop() throws Exception {
        ActivityController<GalnofenTestHost.HookedActivity> controller = host.createActivity();
        final String installId = GalnofenInternal.getInstance().getGalnofenContext().getDeviceIdentifiers().getInstallId().getId();

        // Keeps the current network so it can be restored later; null means offline, so events
        // have to wait.
        NetworkInfo network = host.setNetwork(null);
        controller.pause().stop();
        // Runs the plugin thread's queued work right after each stop, so its sess.end handling
        // happens before the next lifecycle step and not at some later idle.
        idleAppevents();
        // Taken before the second stop, so a sess.end stamped at that stop has a ts at or above
        // this value.
        long lastStop = System.currentTimeMillis();
        // Restart and resume bring the activity back to the foreground before the second pause and
        // stop.
        controller.restart().resume().pause().stop();
        idleAppevents();
        // Restoring the network and broadcasting the change lets the waiting events go to the
        // server.
        host.setNetwork(network);
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names(host.getServer().getEvents(installId)).contains("sess.end");
            }
        });

        List<JSONObject> events = host.getServer().getEvents(installId);
        List<String> names = names(events);
        // indexOf equal to lastIndexOf means sess.end occurs at most once; with the wait above, it
        // occurs exactly once.
        assertEquals(names.indexOf("sess.end"), names.lastIndexOf("sess.end"));
        assertTrue(events.get(names.indexOf("sess.end")).getLong("ts") >= lastStop);
    }

    /** Runs what the Appevent plugin's thread was given (a stop reports or updates its sess.end there). */
    private static void idleAppevents() {
        // Picks the plugin's looper by its thread name among all loopers Robolectric knows, and
        // idle runs everything queued on it now.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("galnofen_appevents".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }

    private static List<String> names(List<JSONObject> events) {
        List<String> names = new ArrayList<String>();
        for (JSONObject event : events) {
            names.add(event.optString("ev"));
        }
        return names;
    }
}
