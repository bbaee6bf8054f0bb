/*
 * Goes offline after boot, asks for an app id the test never found before, and drains the main
 * looper once. The callback must then hold one error, an AppNotFoundException. No leaked-resource
 * report from the close guard may point into AppPersistentStore.getApp.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

/**
 * Offline, an app that was never found is not found, once, and its look-up in the app store leaves no cursor open.
 */
@RunWith(RobolectricTestRunner.class)
public class FindAppsOfflineTest {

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
    public void anUnknownAppIsNotFoundOnce() throws Exception {
        FindAppsTest.Finds finds = new FindAppsTest.Finds();
        host.createActivity();
        // Offline from here on, so the find can only be answered locally.
        host.setNetwork(null);

        new FindAppsCommand("wb-plays").setCallback(finds).execute();
        // A single idle instead of runUntil: the answer is expected from work already queued on
        // the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, finds.errors.size());
        assertTrue(finds.errors.get(0) instanceof AppNotFoundException);
        // ShadowCloseGuard keeps stack traces of resources released without close; each one is
        // searched for the store's getApp frame.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            assertFalse(Arrays.toString(open.getStackTrace()).contains("AppPersistentStore.getApp"));
        }
    }
}
