/*
 * Checks that when the app's callback gets onLoadTakeover but never calls showBuiltInView, the
 * takeover fails with TakeoverShowNotCalledException, still ends, and starts no activity.
 */
package galnofen.android.takeover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import galnofen.android.Callbacks;
import galnofen.android.GalnofenTestHost;
import galnofen.android.appevent.AppEvents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A loaded takeover the app does not show ends as failed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TakeoverTestSupport.LoadingWebView.class)
public class TakeoverNotShownTest {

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
    public void takeoverNotShownFailsAndEnds() throws Exception {
        GalnofenTestHost.HookedActivity activity = host.createActivity().get();
        // Passing false means onLoadTakeover returns without calling showBuiltInView.
        TakeoverTestSupport.Recorder recorder = new TakeoverTestSupport.Recorder(activity, false);
        Callbacks.set(recorder);

        AppEvents.report("customersupport", activity).execute();
        // Runs the host until onEndTakeoverRequest has come, so every callback is recorded before
        // the asserts.
        host.runUntil(recorder.ended());

        assertEquals(Arrays.asList("start customersupport", "load", "fail TakeoverShowNotCalledException", "end"), recorder.calls);
        assertEquals("TakeoverResponse.showBuiltInView not called. Not showing takeover", recorder.failure.getMessage());
        // No activity was started from the app's activity, so nothing was shown.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
