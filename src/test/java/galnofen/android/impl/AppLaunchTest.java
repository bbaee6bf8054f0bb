/*
 * Checks that each boot of the SDK reports a launch whose count is one above the previous boot's
 * and that carries the previous launch time. The host boots the SDK first, then a second
 * GalnofenInternal boots against the same application. A LaunchRecorder set on each one's callback
 * center collects their onAppLaunch infos. The host starts and stops around every test.
 */
package galnofen.android.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galnofen.android.AppLaunchInfo;
import galnofen.android.AppLifecycleCallback;
import galnofen.android.Callbacks;
import galnofen.android.GalnofenTestHost;

/**
 * An app lifecycle callback receives the launch count, which grows when Galnofen starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    static class LaunchRecorder implements AppLifecycleCallback {
        final List<AppLaunchInfo> launches = new CopyOnWriteArrayList<AppLaunchInfo>();

        @Override
        public void onAppLaunch(AppLaunchInfo info) {
            launches.add(info);
        }

        @Override
        public void onAppEnterForeground() {
        }

        @Override
        public void onAppEnterBackground() {
        }
    }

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
    public void launchCountGrowsOnTheNextStart() throws Exception {
        LaunchRecorder first = new LaunchRecorder();
        host.createActivity();
        // The recorder is set after boot, yet the assertion finds the first launch in it, so the
        // launch call must reach a callback registered later.
        Callbacks.set(first);

        // A second instance on the same application stands for the next app start; its launch info
        // must see the first boot's count and time.
        GalnofenInternal restarted = new GalnofenInternal();
        restarted.boot(RuntimeEnvironment.getApplication(), null);
        LaunchRecorder next = new LaunchRecorder();
        restarted.getGalnofenServices().getCallbackCenter().setCallback(next);

        assertEquals(1, first.launches.get(0).getTotalLaunches());
        // 0 marks no previous launch on the first boot; the restart must see a positive time.
        assertEquals(0, first.launches.get(0).getPreviousLaunchTime());
        assertEquals(2, next.launches.get(0).getTotalLaunches());
        assertTrue(next.launches.get(0).getPreviousLaunchTime() > 0);
    }
}
