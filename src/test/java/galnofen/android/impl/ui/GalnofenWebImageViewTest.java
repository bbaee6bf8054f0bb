/*
 * Starts a test host per test and serves a 40×30 PNG from its server. A content-view callback is
 * registered under the tag image-takeover, and a view built by WebViewHandler.newImageView with
 * the same tag loads the image. The test waits until the callback has reported and the view has a
 * drawable. It passes when the callback reported ready and the drawable's bitmap is 40 pixels
 * wide.
 */
package galnofen.android.impl.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

import galnofen.android.GalnofenException;
import galnofen.android.GalnofenTestHost;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.plugins.webview.WebViewHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An image takeover's view, made as the web view plugin makes it, shows the image downloaded from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class GalnofenWebImageViewTest {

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
    public void showsTheImageDownloadedFromTheServer() throws Exception {
        GalnofenTestHost.HookedActivity activity = host.createActivity().get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real PNG is encoded in memory so that the downloaded bytes decode to a bitmap of known
        // width; 40 is checked at the end.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String url = host.getServer().putFile("banner.png", png.toByteArray());
        GalnofenServices services = GalnofenInternal.getInstance().getGalnofenServices();
        // A one-element array lets the anonymous callback store a result that the test reads. It
        // stays null until either method fires, and a failure stores "fail " plus the exception so
        // that it shows in the assertion message.
        final String[] result = new String[1];
        services.getCallbackCenter().addCallback(new GalnofenContentViewCallback() {
            @Override
            public void onContentViewReady() {
                result[0] = "ready";
            }

            @Override
            public void onContentViewFail(GalnofenException e) {
                result[0] = "fail " + e;
            }
        }, "image-takeover");

        // The callback center and download manager are passed wrapped in WeakReference, with the
        // same image-takeover tag as the registered callback. The four trailing arguments are
        // null.
        final GalnofenWebImageView view = WebViewHandler.newImageView(activity, new WeakReference<>(services.getCallbackCenter()),
                new WeakReference<>(services.getDownloadManager()), "image-takeover", "banner.png", url, null, null, null, null);
        view.loadImage();

        // Both conditions are polled, because the callback and the drawable are checked
        // separately.
        host.runUntil(() -> result[0] != null && view.getDrawable() != null);
        assertEquals("ready", result[0]);
        assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }
}
