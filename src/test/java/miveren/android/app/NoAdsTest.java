package miveren.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;

import miveren.android.sdk.ReadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Buying no-ads from the countdown: the server's grant ends the countdown, removes the banner, hides the shop's
 * buttons and lifts the read limit.
 */
@RunWith(RobolectricTestRunner.class)
public class NoAdsTest {

    @Test
    public void paidNoAdsEndsTheCountdownAndTheLimit() throws Exception {
        // 2400000 ms is 40 minutes, so within the test only the purchase can end the countdown.
        AppHost app = AppHost.start().cargo(1, 2400000).launch();
        ViewGroup main = (ViewGroup) app.activity.findViewById(R.id.main_layout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        app.runUntil(() -> main.getChildCount() == 2);
        ((ViewPager) app.activity.findViewById(R.id.pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        ReadActivity reader = app.reader(app.activity).get();
        // With a limit of 1, the first tap shows one line and the second starts the countdown
        // instead.
        AppHost.tap(reader);
        AppHost.tap(reader);
        CountdownActivity countdown = Robolectric.buildActivity(CountdownActivity.class,
                shadowOf(reader).getNextStartedActivity()).setup().get();

        app.billing.setPurchasesPaid(true);
        countdown.findViewById(R.id.countdown_remove_ads_button).performClick();
        // Waits until the purchase flow has been launched through an intent sender before
        // finishing it.
        app.runUntil(() -> shadowOf(countdown).getLastIntentSenderRequest() != null);
        app.billing.finishPurchaseFlow(countdown);
        app.runUntil(() -> countdown.isFinishing());

        assertTrue(app.prefs().getBoolean("is_no_ads", false));
        assertEquals(1, main.getChildCount());
        // No bottom padding is left where the banner was.
        assertEquals(0, app.activity.findViewById(R.id.main_content_container).getPaddingBottom());
        assertEquals(View.GONE, app.activity.findViewById(R.id.remove_ads_button).getVisibility());
        assertEquals(View.GONE, app.activity.findViewById(R.id.restore_purchase_button).getVisibility());
        ListView lines = (ListView) reader.findViewById(miveren.android.sdk.R.id.message_view);
        int shown = lines.getCount();
        AppHost.tap(reader);
        AppHost.tap(reader);
        // Two more taps show two more lines. With a limit of 1 still in force, the second tap
        // would have opened the countdown again.
        assertEquals(shown + 2, lines.getCount());
        app.host.stop();
    }
}
