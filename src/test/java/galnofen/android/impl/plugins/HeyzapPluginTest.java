/*
 * Plays two Heyzap rewarded videos through the video_ads app event, with a fresh host, activity
 * and registered AppTakeoverCallback per test. Before the second video, IncentivizedAd's
 * watched-through flag is set to false. Each play waits until a video is available, checks that
 * the dialog is showing, dismisses it, and idles the main looper. The callback must end with
 * completions [true, false] and no failures.
 */
package galnofen.android.impl.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.heyzap.sdk.ads.IncentivizedAd;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import galnofen.android.Callbacks;
import galnofen.android.GalnofenTestHost;
import galnofen.android.appevent.AppEvents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app event video_ads plays a Heyzap rewarded video; the app learns whether it was watched to the end.
 */
@RunWith(RobolectricTestRunner.class)
public class HeyzapPluginTest {

    private GalnofenTestHost host;
    private Activity activity;
    private AppTakeoverCallback callback;

    @Before
    public void setUp() throws Exception {
        host = GalnofenTestHost.start();
        activity = host.createActivity().get();
        callback = new AppTakeoverCallback(activity);
        Callbacks.set(callback);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void rewardedVideoTellsWhetherItWasWatchedToTheEnd() throws Exception {
        watchVideo();
        IncentivizedAd.setWatchedThrough(false);
        watchVideo();

        assertEquals(Arrays.asList(true, false), callback.completions);
        assertEquals(Collections.emptyList(), callback.failures);
    }

    /** Asks for a video once Heyzap has one, and closes it. */
    private void watchVideo() throws Exception {
        // Polls IncentivizedAd.isAvailable through the host until it is true, so each request is
        // made with a video loaded, the second one included.
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return IncentivizedAd.isAvailable();
            }
        });
        AppEvents.report("video_ads", activity).execute();
        Dialog video = ShadowDialog.getLatestDialog();
        assertTrue(video.isShowing());
        // Idling after the dismiss delivers it to the callback before the next video or the final
        // assertion.
        video.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
