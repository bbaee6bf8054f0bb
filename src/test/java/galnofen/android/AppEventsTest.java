/*
 * Reports three app events, one with a parameter map and one whose name the SDK refuses, then
 * backgrounds the activity so the session closes, and reads what the server stored for this
 * install. Events are matched by their "ev" name. The refusal is checked in the Robolectric log,
 * not through an exception thrown to the caller.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import galnofen.android.appevent.AppEvents;
import galnofen.android.impl.GalnofenInternal;

/**
 * Reported app events are kept by the Appevent plugin and reach the server with their
 * parameters and the session events; a reserved name is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AppEventsTest {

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
    public void reportedEventsArriveAtTheServer() throws Exception {
        ActivityController<GalnofenTestHost.HookedActivity> controller = host.createActivity();
        GalnofenTestHost.HookedActivity activity = controller.get();
        // The install id keys the server's event store, so it is read only after createActivity
        // has booted the SDK.
        final String installId = GalnofenInternal.getInstance().getGalnofenContext().getDeviceIdentifiers().getInstallId().getId();
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("book", "EN1");

        AppEvents.report("tab_authors", activity).execute();
        AppEvents.report("read_10", activity).setParameters(parameters).execute();
        // This report is expected to be refused: its name never reaches the server, and a
        // ReservedNamespaceException message appears in the log.
        AppEvents.report("galnofen_secret", activity).execute();
        // Pausing and stopping the only activity is what the test relies on to produce sess.end.
        controller.pause().stop();
        // Waits for sess.start, read_10 and sess.end together; tab_authors is not part of the
        // condition but is asserted afterwards.
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names(host.getServer().getEvents(installId)).containsAll(Arrays.asList("sess.start", "read_10", "sess.end"));
            }
        });

        List<JSONObject> events = host.getServer().getEvents(installId);
        List<String> names = names(events);
        assertTrue(names.contains("tab_authors"));
        // indexOf picks the first read_10 event, and its "params" object must carry the map set
        // above.
        assertEquals("EN1", events.get(names.indexOf("read_10")).getJSONObject("params").getString("book"));
        assertTrue(!names.contains("galnofen_secret"));
        assertTrue(refusedAsReserved());
    }

    /**
     * Scans every captured log message for the exception's class name followed by the refusal
     * text, and returns true on the first match.
     */
    private static boolean refusedAsReserved() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(ReservedNamespaceException.class.getName() + ": Prefix/namespace in 'galnofen_secret' is reserved")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each event to its "ev" string in the same order, so an index in the result points at
     * the same event in the list.
     */
    private static List<String> names(List<JSONObject> events) {
        List<String> names = new ArrayList<String>();
        for (JSONObject event : events) {
            names.add(event.optString("ev"));
        }
        return names;
    }
}
