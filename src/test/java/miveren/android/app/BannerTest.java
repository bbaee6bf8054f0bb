/*
 * Launches the app with a read count one short of 500 and waits for the banner. It then goes
 * through the rate dialog from the reader and the quit dialog from the main screen. The host is
 * stopped at the end of the test body, since the class has no tear-down method.
 */
package miveren.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.heyzap.sdk.ads.BannerAdView;

import java.time.Duration;

import miveren.android.sdk.ReadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main screen's extras: the banner at the bottom, the rate dialog after 500 lines and the quit dialog on Back.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    @Test
    public void bannerRateDialogAfter500LinesAndQuitDialogOnBack() throws Exception {
        AppHost app = AppHost.start();
        // Committed before launch, so the app starts at 499 lines read. The single tap below makes
        // 500 and brings up the rate dialog.
        app.prefs().edit().putLong("total_read_count", 499).commit();
        app.launch();
        MainFragmentActivity activity = app.activity;
        ViewGroup main = (ViewGroup) activity.findViewById(R.id.main_layout);
        // The banner is added after a delay. Idling 5 s of main-looper time and then waiting for a
        // second child of main_layout covers that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        app.runUntil(() -> main.getChildCount() == 2);
        // The banner's frame is the second child, anchored at the bottom of the coordinator
        // layout.
        FrameLayout banner = (FrameLayout) main.getChildAt(1);
        assertTrue(banner.getChildAt(0) instanceof BannerAdView);
        assertEquals(Gravity.BOTTOM, ((CoordinatorLayout.LayoutParams) banner.getLayoutParams()).gravity);

        ((ListView) activity.findViewById(R.id.titles_list)).performItemClick(null, 0, 0);
        ReadActivity reader = app.reader(activity).get();
        AppHost.tap(reader);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(app.prefs().getBoolean("has_rated_app", false));
        // Confirming the rate dialog opens the store page, and the reader, not the main screen, is
        // the one that starts it.
        assertEquals("market://details?id=miveren.android.app", shadowOf(reader).getNextStartedActivity().getDataString());

        // Back shows the quit dialog, and confirming it finishes the main screen.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        app.host.stop();
    }
}
