/*
 * Runs Galnofen under Robolectric against a test host and checks the Flurry plugin from the app
 * side. Reported app events must show up in FlurryAgent's logged events. Pausing and stopping the
 * activity must end a session, and starting and resuming it must begin one. An app event that the
 * envars map to loadTakeover with Flurry mediation must show a video whose watched-through state
 * reaches AppTakeoverCallback. The host and its envars are set up once, in the first setUp, and
 * shared by every test. Each test gets a fresh activity, which is stopped again afterwards.
 */
package galnofen.android.impl.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.flurry.android.ads.FlurryAdInterstitial;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import galnofen.android.Callbacks;
import galnofen.android.GalnofenTestHost;
import galnofen.android.appevent.AppEvents;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Flurry hears the app's events and sessions, and shows the video ads of an ad space as takeovers.
 */
@RunWith(RobolectricTestRunner.class)
public class FlurryPluginTest {

    /** Galnofen boots once per test class, against this server. */
    private static GalnofenTestHost host;
    private ActivityController<GalnofenTestHost.HookedActivity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // host is static and set only while null, so the envars change happens once per class,
        // before the first activity is created.
        if (host == null) {
            host = GalnofenTestHost.start();
            JSONObject envars = host.getServer().getEnvars();
            // flurry_video becomes a single loadTakeover call whose mediation object holds one
            // entry, flurry:takeover:video_space, with value 1.
            envars.getJSONObject("appevent").getJSONObject("events").put("flurry_video", new JSONArray().put(new JSONObject()
                    .put("method", "loadTakeover").put("params", new JSONObject()
                            .put("mediation", new JSONObject().put("flurry:takeover:video_space", 1)))));
            host.getServer().setEnvars(envars);
        }
        controller = host.createActivity();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Only the activity is stopped here; the shared host stays up until tearDownClass.
        controller.pause().stop();
    }

    @AfterClass
    public static void tearDownClass() {
        host.stop();
    }

    @Test
    public void appEventsAndSessionsReachFlurry() throws Exception {
        assertTrue(FlurryAgent.isSessionActive());
        // Events logged by earlier activity in the shared host are skipped by counting them first
        // and checking only the sublist from that index on.
        int logged = FlurryAgent.getLoggedEvents().size();

        AppEvents.report("tab_shop", activity).execute();
        AppEvents.report("start_reading", activity).execute();
        AppEvents.report("end_reading", activity).execute();

        // Three reports must give two Flurry events. tab_shop is an untimed event, and
        // start_reading followed by end_reading form one timed event named reading that has ended.
        List<FlurryAgent.Event> events = FlurryAgent.getLoggedEvents().subList(logged, FlurryAgent.getLoggedEvents().size());
        assertEquals(2, events.size());
        assertEquals("tab_shop", events.get(0).name);
        assertFalse(events.get(0).timed);
        assertEquals("reading", events.get(1).name);
        assertTrue(events.get(1).timed);
        assertTrue(events.get(1).ended);

        // Stopping the activity must end the session, and starting it again must open exactly one
        // more, so the count rises by one.
        int sessions = FlurryAgent.getSessionCount();
        controller.pause().stop();
        assertFalse(FlurryAgent.isSessionActive());
        controller.start().resume();
        assertEquals(sessions + 1, FlurryAgent.getSessionCount());
    }

    @Test
    public void adSpaceVideoIsShownAsATakeoverWatchedOrSkipped() throws Exception {
        AppTakeoverCallback callback = new AppTakeoverCallback(activity);
        Callbacks.set(callback);

        watchVideo();
        // The assertion below expects the video played before this call to count as completed and
        // the one after it not.
        FlurryAdInterstitial.setWatchedThrough(false);
        watchVideo();

        assertEquals(Arrays.asList(true, false), callback.completions);
        assertEquals(Collections.emptyList(), callback.failures);
    }

    private void watchVideo() {
        AppEvents.report("flurry_video", activity).execute();
        // Idling the main looper lets posted work run, so the dialog exists before it is dismissed
        // and the dismissal is delivered before the next request.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
