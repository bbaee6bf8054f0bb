/*
 * Opens the shop page of the main screen, checks the version label, and then opens and dismisses
 * each of three takeovers after a countdown has come and gone. Each button starts a
 * GalnofenActivity whose web view must load the matching page from the server. Following the
 * dismiss link finishes it, and the loading overlay on the main screen's decor view must come and
 * go with it. Last, picking another language restarts the main screen, and the restarted one is
 * checked for the zh-TW locale and texts. LoadingWebView makes page loads report success so that
 * the takeovers can show.
 */
package miveren.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import galnofen.android.GalnofenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The shop: the version label, the takeovers of more apps, customer support and privacy policy (also after a
 * countdown), and a language change that restarts the app with its texts in the language.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShopTest.LoadingWebView.class)
public class ShopTest {

    @Test
    public void versionTakeoversAndLanguage() throws Exception {
        AppHost app = AppHost.start().launch();
        MainFragmentActivity activity = app.activity;
        // Clears intents started during launch, such as the opening reader, so that the next
        // started activity is the takeover.
        shadowOf(activity).clearNextStartedActivities();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals("Version 1.0 (6)", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());

        // a countdown came and went: the takeovers show over the shop again
        app.controller.pause();
        // A whole countdown lifecycle runs while the main screen is paused, as it would when the
        // read limit is reached.
        Robolectric.buildActivity(CountdownActivity.class).setup().pause().stop().destroy();
        app.controller.resume();

        // the loading overlay is drawn over the main screen while a takeover is shown
        ViewGroup screen = (ViewGroup) activity.getWindow().getDecorView();
        int views = screen.getChildCount();
        // The two arrays line up by index, pairing each button with the page its takeover loads.
        int[] buttons = {R.id.more_apps_button, R.id.customer_support_button, R.id.privacy_policy_button};
        String[] pages = {"featured.html", "feedback.html", "privacy.html"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // Peeking leaves the started intent in place for getNextStartedActivity below.
            app.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            app.controller.pause();
            // The overlay is one extra child of the decor view while the takeover is up.
            assertEquals(views + 1, screen.getChildCount());
            ActivityController<GalnofenActivity> takeover = Robolectric.buildActivity(GalnofenActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup();
            WebView page = webView(takeover.get().getWindow().getDecorView());
            assertEquals(app.server.getBaseUrl() + "pages/" + pages[i], shadowOf(page).getLastLoadedUrl());
            // Following the dismiss link through the web view client finishes the takeover.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "galnofen+hmi://dismiss");
            assertTrue(takeover.get().isFinishing());
            takeover.pause().stop().destroy();
            app.controller.resume();
            // Once the main screen resumes, the overlay is gone again.
            assertEquals(views, screen.getChildCount());
        }

        ((Spinner) activity.findViewById(R.id.language_spinner)).setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals("zh-TW", app.prefs().getString("language", null));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // The restart intent builds a new main screen, which takes its locale from the stored
        // language.
        MainFragmentActivity restarted = Robolectric.buildActivity(MainFragmentActivity.class, restart).setup().get();
        assertEquals("zh-TW", restarted.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
        ((ViewPager) restarted.findViewById(R.id.pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        // The shop's texts now come from the zh-TW resources.
        assertEquals("恢復購買", ((TextView) restarted.findViewById(R.id.restore_purchase_button)).getText().toString());
        assertEquals("版本 1.0 (6)", ((TextView) restarted.findViewById(R.id.app_version)).getText().toString());
        app.host.stop();
    }

    /**
     * Depth-first search of a view tree for the first WebView, returning null if there is none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A web view whose pages load (Robolectric has no browser engine). */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }
}
