/*
 * Drives a shown web takeover through its HMI links from start to finish. The test reports an app
 * event mapped to a takeover, waits for the takeover activity, then follows galnofen+hmi links on
 * its web view as a page would. Each link goes straight to the web view's client, so the test
 * checks the effects on the view's frame, on the latest alert dialog and in the last JavaScript
 * the view evaluated. The recorder's call list at the end checks that the takeover callbacks came
 * in order.
 */
package galnofen.android.takeover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import galnofen.android.Callbacks;
import galnofen.android.GalnofenActivity;
import galnofen.android.GalnofenTestHost;
import galnofen.android.appevent.AppEvents;
import galnofen.android.impl.ui.webView.HmiWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The HMI methods a shown page calls: setStyle, showInputBox and the app-event subscription.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TakeoverTestSupport.LoadingWebView.class)
public class HmiMethodsTest {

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
    public void pageStylesItselfAsksForInputAndFollowsAppEvents() throws Exception {
        GalnofenTestHost.HookedActivity activity = host.createActivity().get();
        // Passing true makes the recorder call showBuiltInView on load, which is what leads to
        // GalnofenActivity being started.
        TakeoverTestSupport.Recorder recorder = new TakeoverTestSupport.Recorder(activity, true);
        Callbacks.set(recorder);
        AppEvents.report("privacypolicy", activity).execute();
        ActivityController<GalnofenActivity> shown = TakeoverTestSupport.awaitShown(host, activity);
        HmiWebView webView = TakeoverTestSupport.findWebView(shown.get().getWindow().getDecorView());

        // setStyle, sent in two chunks that arrive out of order
        TakeoverTestSupport.follow(webView, "galnofen+hmi://chunk?id=s1&index=1&size=2&method=setStyle&data=%22dim%22%3A%2250%25%22%7D");
        // The style can be applied only once both chunks of id s1 (size 2) are in, whatever their
        // order. Joined by index, they read {"borderWidth":6,"dim":"50%"}.
        TakeoverTestSupport.follow(webView, "galnofen+hmi://chunk?id=s1&index=0&size=2&method=setStyle&data=%7B%22borderWidth%22%3A6%2C");
        View frame = (View) webView.getParent();
        DisplayMetrics metrics = shown.get().getResources().getDisplayMetrics();
        // borderWidth 6 becomes 6 pixels of padding on the frame around the web view, and dim 50%
        // becomes a frame width of half the screen: on a screen 1080 pixels wide, that is 540.
        assertEquals(6, frame.getPaddingLeft());
        assertEquals(metrics.widthPixels / 2, frame.getLayoutParams().width);

        TakeoverTestSupport.follow(webView, "galnofen+hmi://showInputBox?requestId=r1&title=Your%20name");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Ada");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button posts its result, so the main looper must run before the JavaScript
        // reply can be read.
        shadowOf(Looper.getMainLooper()).idle();
        // The page gets the typed text back under the requestId it sent, so it can match each
        // reply to its request.
        assertEquals("galnofenHmi(\"onWebViewInputComplete\",{\"requestId\":\"r1\",\"text\":\"Ada\"})", shadowOf(webView).getLastEvaluatedJavascript());
        // the Back key closes the input box as its cancel button does
        TakeoverTestSupport.follow(webView, "galnofen+hmi://showInputBox?requestId=r2&title=Your%20name");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The reply keeps the request id r2 but carries an empty text and the error canceled.
        assertEquals("galnofenHmi(\"onWebViewInputComplete\",{\"requestId\":\"r2\",\"text\":\"\",\"error\":\"canceled\"})", shadowOf(webView).getLastEvaluatedJavascript());

        TakeoverTestSupport.follow(webView, "galnofen+hmi://addReportAppEventCallback");
        AppEvents.report("read_10", activity).execute();
        shadowOf(Looper.getMainLooper()).idle();
        String delivered = shadowOf(webView).getLastEvaluatedJavascript();
        // Only the prefix is checked, because more fields follow the event name in the delivered
        // object.
        assertTrue(delivered, delivered.startsWith("galnofenHmi(\"onReportAppEvent\",{\"eventName\":\"read_10\""));
        TakeoverTestSupport.follow(webView, "galnofen+hmi://removeReportAppEventCallback");
        AppEvents.report("read_100", activity).execute();
        shadowOf(Looper.getMainLooper()).idle();
        // After unsubscribing, read_100 must not reach the page, so the last evaluated script is
        // still the read_10 one.
        assertEquals(delivered, shadowOf(webView).getLastEvaluatedJavascript());

        shown.get().onBackPressed();
        shown.pause().stop().destroy();
        // No fail entry appears, so none of the HMI steps made the takeover fail; Back led to
        // dismiss and the destroy led to end.
        assertEquals(Arrays.asList("start privacypolicy", "load", "dismiss", "end"), recorder.calls);
    }
}
