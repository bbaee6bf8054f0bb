package miveren.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Remove ads left unpaid changes nothing and is reported as cancelled; a restore with nothing bought says so,
 * and one of no-ads owned at Google removes the ads.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Test
    public void unpaidPurchaseAndRestores() throws Exception {
        AppHost app = AppHost.start().launch();
        MainFragmentActivity activity = app.activity;
        ViewGroup main = (ViewGroup) activity.findViewById(R.id.main_layout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The banner is the second child of main_layout. It has to be present first so that its
        // removal can be seen later.
        app.runUntil(() -> main.getChildCount() == 2);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.remove_ads_button).performClick();
        app.runUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        app.billing.finishPurchaseFlow(activity);
        ShadowLooper.idleMainLooper();
        assertFalse(app.prefs().getBoolean("is_no_ads", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remove_ads_button).getVisibility());

        activity.findViewById(R.id.restore_purchase_button).performClick();
        // With nothing owned, the restore answers with a dialog and changes nothing.
        app.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_restore_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // no-ads owned at Google, as after a reinstall: the restore removes the ads
        app.billing.own("no_ads");
        activity.findViewById(R.id.restore_purchase_button).performClick();
        // Waits for both the stored flag and the banner's removal before checking the buttons.
        app.runUntil(() -> app.prefs().getBoolean("is_no_ads", false) && main.getChildCount() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.remove_ads_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.restore_purchase_button).getVisibility());

        // The test waits, with the main screen paused and stopped, until the server has received
        // the cancel event.
        app.controller.pause().stop();
        app.runUntil(() -> app.events().contains("iap_purchaseCanceled"));
        app.host.stop();
    }
}
