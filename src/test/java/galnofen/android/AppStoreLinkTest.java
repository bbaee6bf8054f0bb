/*
 * Finds an app on the server, registers the store's market URI as resolvable on the shadow package
 * manager, and checks that launching the app starts an activity for exactly that URI.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An app found on the server opens at its Google Play link.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStoreLinkTest {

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
    public void launchOpensTheStoreLinkThePhoneResolves() throws Exception {
        Activity activity = host.createActivity().get();
        // Reuses FindAppsTest's recording callback; the wait ends once one answer has arrived,
        // whether an app or null.
        final FindAppsTest.Finds finds = new FindAppsTest.Finds();
        new FindAppsCommand("wb-poems").setCallback(finds).execute();
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return finds.apps.size() == 1;
            }
        });
        // Built from the package name that FindAppsTest's cache check expects for this app.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=miveren.android.poems"));
        ResolveInfo playStore = new ResolveInfo();
        playStore.activityInfo = new ActivityInfo();
        playStore.activityInfo.packageName = "com.android.vending";
        // Registers a handler for the market intent, so the phone can resolve it when the app is
        // launched.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, playStore);

        finds.apps.get(0).launch(activity);

        // Only the data URI of the started intent is compared, not its component.
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
