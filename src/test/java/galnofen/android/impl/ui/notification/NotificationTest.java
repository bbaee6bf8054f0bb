package galnofen.android.impl.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Notifications built from their JSON, as a push message gives them, shown by the system.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Notification shown(int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    private PendingIntent intent() {
        return PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void simpleNotificationShowsTitleAndText() throws Exception {
        JSONObject json = new JSONObject().put("ticker", "New chapter").put("title", "Whatsbooks")
                .put("txt", "A new chapter is out").put("id", 11);

        new SimpleNotification(json, intent(), android.R.drawable.ic_dialog_info).show(context);

        Notification notification = shown(11);
        assertEquals("Whatsbooks", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new chapter is out", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());
    }
}
