/*
 * Sets a read limit of 2 and a cooldown of 40 minutes, reads past the limit in the reader opened
 * at launch, and lets the countdown run out on the main looper's clock. At the next limit, a
 * rewarded video ends the countdown instead. Line counts in the reader's list, measured from the
 * number shown at the start, show which taps got through.
 */
package miveren.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.heyzap.sdk.ads.IncentivizedAd;

import java.time.Duration;

import miveren.android.sdk.ReadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * After the envars' read limit the countdown opens and counts down the cooldown; when it is over, reading goes on.
 * At the next limit a rewarded video ends the countdown.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingLimitTest {

    @Test
    public void countdownAfterTheReadLimitThenReadingGoesOn() throws Exception {
        AppHost app = AppHost.start().cargo(2, 2400000).launch();
        ReadActivity reader = app.reader(app.activity).get();
        ListView lines = (ListView) reader.findViewById(miveren.android.sdk.R.id.message_view);
        int shown = lines.getCount();
        // Three taps: the first two add lines, and the third hits the limit and starts the
        // countdown.
        for (int i = 0; i < 3; i++) {
            AppHost.tap(reader);
        }
        assertEquals(shown + 2, lines.getCount());

        Intent started = shadowOf(reader).getNextStartedActivity();
        assertEquals(CountdownActivity.class.getName(), started.getComponent().getClassName());
        CountdownActivity countdown = Robolectric.buildActivity(CountdownActivity.class, started).setup().get();
        // 40 minutes less the 10 s idled, together with time used in earlier steps, gives a clock
        // reading of 00:39:4x.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TextView clock = (TextView) countdown.findViewById(R.id.countdown);
        assertTrue(clock.getText().toString(), clock.getText().toString().startsWith("00:39:4"));
        // While the countdown runs, a tap adds nothing.
        AppHost.tap(reader);
        assertEquals(shown + 2, lines.getCount());

        // Idling the full 40 minutes runs the clock to zero and closes the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(40));
        assertEquals("00:00:00", clock.getText().toString());
        assertTrue(countdown.isFinishing());
        // The limit starts over, so this tap is the first of the next 2 and gives shown + 3.
        AppHost.tap(reader);
        assertEquals(shown + 3, lines.getCount());

        // the next limit: a rewarded video watched through ends the countdown
        AppHost.tap(reader);
        AppHost.tap(reader);
        CountdownActivity next = Robolectric.buildActivity(CountdownActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        app.runUntil(() -> IncentivizedAd.isAvailable());
        next.findViewById(R.id.watch_ad).performClick();
        // The ad shows as a dialog, and dismissing it ends the video, which finishes the
        // countdown.
        app.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        app.runUntil(() -> next.isFinishing());
        AppHost.tap(reader);
        // shown + 3, plus the line from the next round's first tap, plus this tap after the video,
        // gives shown + 5.
        assertEquals(shown + 5, lines.getCount());
        app.host.stop();
    }
}
