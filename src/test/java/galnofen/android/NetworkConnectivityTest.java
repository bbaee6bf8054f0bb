/*
 * Registers a connectivity callback after boot, sends two identical connectivity broadcasts while
 * online, then one after going offline, and expects exactly [true, false]. So the callback is
 * expected to hear the state once when it is first known, and again only when it changes, not once
 * per broadcast.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The network callback receives the connectivity when it is first known and when it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkConnectivityTest {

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
    public void networkCallbackReceivesTheStateAndItsChange() throws Exception {
        final List<Boolean> states = new CopyOnWriteArrayList<Boolean>();
        host.createActivity();
        Callbacks.set(new DetectNetworkConnectivityChangeCallback() {
            @Override
            public void onDetectNetworkConnectivityChange(boolean isOnline) {
                states.add(isOnline);
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Two broadcasts with no change between them; the expected list shows the second must not
        // add another true.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric queues broadcasts on the main looper, so idling delivers both before the
        // network changes.
        shadowOf(Looper.getMainLooper()).idle();
        // A null active network means the phone is offline.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(true, false), states);
    }
}
