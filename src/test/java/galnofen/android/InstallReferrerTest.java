/*
 * Sends the install referrer broadcast to the application's own package after boot. It then polls
 * the server until it holds a referrer for this install id, and checks that the referrer string
 * arrived unchanged.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galnofen.android.impl.GalnofenInternal;

/**
 * Google Play's install referrer broadcast is stored on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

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
    public void referrerBroadcastIsStoredOnTheServer() throws Exception {
        host.createActivity();
        // Read after boot, because the server keys referrers by this install id.
        final String installId = GalnofenInternal.getInstance().getGalnofenContext().getDeviceIdentifiers().getInstallId().getId();
        Context context = RuntimeEnvironment.getApplication();

        // setPackage limits delivery to this application's receivers; the referrer extra is the
        // value expected back on the server.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName())
                .putExtra("referrer", "utm_source=shelf"));
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the server has any referrer entry for this install.
                return host.getServer().getReferrer(installId) != null;
            }
        });

        assertEquals("utm_source=shelf", host.getServer().getReferrer(installId).getString("referrer"));
    }
}
