/*
 * Shared helpers for the takeover tests. Recorder is a TakeoverCallback that logs each call in
 * order. The wait helpers run the host until a takeover ends or starts an activity. The remaining
 * helpers find the HMI web view in a view tree and follow a link as a page would. The Robolectric
 * shadow makes loadUrl report a successful page load before storing the URL, so a takeover that
 * waits for its page reaches onLoadTakeover.
 */
package galnofen.android.takeover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import galnofen.android.GalnofenActivity;
import galnofen.android.GalnofenException;
import galnofen.android.GalnofenTestHost;
import galnofen.android.impl.ui.webView.HmiWebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's side of the takeover tests, and a web view that finishes loading
 * each page it is given (Robolectric has no browser engine).
 */
public final class TakeoverTestSupport {

    private TakeoverTestSupport() {
    }

    /**
     * The app's takeover callback: sets its activity on start, shows the
     * takeover or not, and records what it is told.
     */
    public static class Recorder implements TakeoverCallback {
        /**
         * Entries are kept in arrival order, such as "start moreapps", "load", "fail
         * TakeoverException", "end", and tests compare the whole list.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * Holds the last exception passed to onFailTakeover; it stays null if none came.
         */
        GalnofenException failure;
        private final Activity activity;
        private final boolean show;

        public Recorder(Activity activity, boolean show) {
            this.activity = activity;
            this.show = show;
        }

        @Override
        public void onStartTakeoverRequest(TakeoverEvent takeoverEvent) {
            // Gives the takeover the activity to start GalnofenActivity from. awaitShown later
            // looks for the started intent on that same activity.
            takeoverEvent.setActivity(activity);
            calls.add("start " + takeoverEvent.getEvent());
        }

        @Override
        public void onLoadTakeover(TakeoverEvent takeoverEvent, TakeoverResponse takeoverResponse) {
            calls.add("load");
            if (show) {
                takeoverResponse.showBuiltInView();
            }
        }

        @Override
        public void onDismissTakeover(TakeoverEvent takeoverEvent) {
            calls.add("dismiss");
        }

        @Override
        public void onFailTakeover(TakeoverEvent takeoverEvent, GalnofenException exception) {
            calls.add("fail " + exception.getClass().getSimpleName());
            failure = exception;
        }

        @Override
        public void onEndTakeoverRequest(TakeoverEvent takeoverEvent) {
            calls.add("end");
        }

        /**
         * A condition for host.runUntil: the request is over once onEndTakeoverRequest has added
         * "end".
         */
        Callable<Boolean> ended() {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return calls.contains("end");
                }
            };
        }
    }

    /**
     * Waits for the takeover to ask for GalnofenActivity and brings the activity up.
     */
    public static ActivityController<GalnofenActivity> awaitShown(GalnofenTestHost host, final Activity from) throws Exception {
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent in place, so the line after the wait can take it.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        // setup() takes the activity through create, start and resume, so its web view exists when
        // the caller looks for it.
        return Robolectric.buildActivity(GalnofenActivity.class, intent).setup();
    }

    /**
     * Searches the view tree depth first and returns the first HmiWebView it finds, or null if
     * there is none.
     */
    public static HmiWebView findWebView(View view) {
        if (view instanceof HmiWebView) {
            return (HmiWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                HmiWebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A page link the user follows.
     */
    public static void follow(WebView webView, String link) {
        // Calls the web view client's shouldOverrideUrlLoading directly, as a followed link would;
        // its return value is ignored.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
    }

    /**
     * A web view whose pages load successfully.
     */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The success callbacks run before the parent stores the URL, and getLastLoadedUrl
            // still returns that URL afterwards.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }
}
