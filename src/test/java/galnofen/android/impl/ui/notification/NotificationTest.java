/*
 * Builds SimpleNotification, RichNotification and StyledNotification from push-style JSON and
 * shows each with an immutable PendingIntent and a platform icon. Each posted notification is read
 * back from Robolectric's shadow NotificationManager by the id in its JSON. A BackendServer is
 * started before each test and stopped after it, so that the rich and styled cases can download
 * PNGs it serves by URL. The checks cover title and text extras, the number, the large icon's
 * size, summary and sub text, and the big picture's width.
 */
package galnofen.android.impl.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import android.graphics.Bitmap;

import galnofen.backend.BackendServer;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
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

    /**
     * Looks up by the id put in the JSON, so each test reads back only its own notification: 11,
     * 12 or 13.
     */
    private Notification shown(int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /**
     * A new server per test instance, started in startServer before any image is put on it.
     */
    private final BackendServer server = new BackendServer("app", "secret");

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // A PNG of the given size, served by the backend replacement.
    private String image(String name, int width, int height) throws Exception {
        // The URL returned by putFile is what the JSON carries under largeIcon or img, so the
        // notification has to download it.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return server.putFile(name, png.toByteArray());
    }

    private PendingIntent intent() {
        // Request code 0 and an empty Intent. FLAG_IMMUTABLE is needed because Android 12 and
        // later require each PendingIntent to declare mutability.
        return PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void simpleNotificationShowsTitleAndText() throws Exception {
        // The text goes under the key txt; ticker is given but not asserted.
        JSONObject json = new JSONObject().put("ticker", "New chapter").put("title", "Whatsbooks")
                .put("txt", "A new chapter is out").put("id", 11);

        new SimpleNotification(json, intent(), android.R.drawable.ic_dialog_info).show(context);

        Notification notification = shown(11);
        assertEquals("Whatsbooks", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new chapter is out", notification.extras.getString(Notification.EXTRA_TEXT));
        // The small icon must be the resource id passed to the constructor.
        assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());
    }

    @Test
    public void richNotificationShowsTheDownloadedLargeIcon() throws Exception {
        JSONObject json = new JSONObject().put("title", "Whatsbooks").put("txt", "Read on").put("id", 12)
                .put("number", 3).put("largeIcon", image("icon.png", 48, 48));

        new RichNotification(json, intent(), android.R.drawable.ic_dialog_info).show(context);

        Notification notification = shown(12);
        assertEquals("Read on", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, notification.number);
        // The served icon is 48×48, so an intrinsic width of 48 shows that the downloaded bitmap
        // became the large icon.
        assertEquals(48, notification.getLargeIcon().loadDrawable(context).getIntrinsicWidth());
    }

    @Test
    public void styledNotificationShowsTheDownloadedPicture() throws Exception {
        JSONObject json = new JSONObject().put("title", "Whatsbooks").put("txt", "New book").put("id", 13)
                .put("summaryText", "Night Bus").put("subtext", "Ben Ortiz").put("img", image("cover.png", 64, 32));

        new StyledNotification(json, intent(), android.R.drawable.ic_dialog_info).show(context);

        Notification notification = shown(13);
        assertEquals("Whatsbooks", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Night Bus", notification.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        assertEquals("Ben Ortiz", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        // The picture is 64×32, so a width of 64 tells its width from its height.
        assertEquals(64, ((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
    }
}
