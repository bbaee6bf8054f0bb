/*
 * Checks the web takeover path for the moreapps event. The callback shows the built-in view,
 * GalnofenActivity loads the server's featured page, and either a dismiss link or the Back key
 * closes it, after which the callbacks end with dismiss and end. Both tests share one host started
 * by the first test.
 */
package galnofen.android.takeover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import galnofen.android.Callbacks;
import galnofen.android.GalnofenActivity;
import galnofen.android.GalnofenTestHost;
import galnofen.android.appevent.AppEvents;
import galnofen.android.impl.ui.webView.HmiWebView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * An app event mapped to a web takeover shows the server's page until the page dismisses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TakeoverTestSupport.LoadingWebView.class)
public class WebTakeoverTest {

    /** Galnofen boots once per test class, against this server. */
    private static GalnofenTestHost host;

    @Before
    public void setUp() throws Exception {
        // The host is started on the first test only and stopped after the class, so both tests
        // run against the same server and Galnofen instance.
        if (host == null) {
            host = GalnofenTestHost.start();
        }
    }

    @AfterClass
    public static void tearDownClass() {
        host.stop();
    }

    @Test
    public void appEventShowsTheServersPageUntilItsDismissLink() throws Exception {
        GalnofenTestHost.HookedActivity activity = host.createActivity().get();
        TakeoverTestSupport.Recorder recorder = new TakeoverTestSupport.Recorder(activity, true);
        Callbacks.set(recorder);

        AppEvents.report("moreapps", activity).execute();
        ActivityController<GalnofenActivity> shown = TakeoverTestSupport.awaitShown(host, activity);
        HmiWebView webView = TakeoverTestSupport.findWebView(shown.get().getWindow().getDecorView());
        // The takeover loads pages/featured.html under the server's base URL.
        assertEquals(host.getServer().getBaseUrl() + "pages/featured.html", shadowOf(webView).getLastLoadedUrl());
        // There is no dismiss yet: the takeover stays open until the page acts.
        assertEquals(Arrays.asList("start moreapps", "load"), recorder.calls);

        TakeoverTestSupport.follow(webView, "galnofen+hmi://dismiss");
        // The dismiss link finishes GalnofenActivity; dismiss and end are checked only after it is
        // destroyed.
        assertTrue(shown.get().isFinishing());
        shown.pause().stop().destroy();

        assertEquals(Arrays.asList("start moreapps", "load", "dismiss", "end"), recorder.calls);
    }

    @Test
    public void withNoCurrentActivityThePageShowsOverTheActivityTheAppGives() throws Exception {
        GalnofenTestHost.HookedActivity activity = host.createActivity().get();
        // A second activity is created and destroyed before the report, so the takeover must show
        // over the activity the recorder sets in onStartTakeoverRequest.
        host.createActivity().pause().stop().destroy();
        TakeoverTestSupport.Recorder recorder = new TakeoverTestSupport.Recorder(activity, true);
        Callbacks.set(recorder);

        AppEvents.report("moreapps", activity).execute();
        ActivityController<GalnofenActivity> shown = TakeoverTestSupport.awaitShown(host, activity);
        assertEquals(Arrays.asList("start moreapps", "load"), recorder.calls);
        // Back closes the page just as the dismiss link does, giving the same dismiss and end.
        shown.get().onBackPressed();
        shown.pause().stop().destroy();
        assertEquals(Arrays.asList("start moreapps", "load", "dismiss", "end"), recorder.calls);
    }
}
