/*
 * Runs the app as a plain program inside Robolectric's sandbox and saves a picture of its launcher
 * screen. main runs only the show test through JUnitCore, so the class's runner, screen qualifiers
 * and native graphics still apply, and exits with 0 or 1. show starts the galnofen host and
 * registers the billing service before any activity exists. It then builds the launcher activity
 * from the package's own launch intent and waits until both SDKs report ready. It moves the
 * looper's clock on 5 s and lets 3 more seconds pass before drawing the window into a PNG.
 */
package miveren.android.app.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.GooglePlayBillingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import galnofen.android.GalnofenTestHost;
import galnofen.android.impl.GalnofenInternal;

import miveren.android.sdk.Whatsbooks;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in Robolectric's sandbox (outside surefire), with the galnofen backend replacement
 * and Google Play's billing stand-in on this machine, and writes a PNG of the launcher activity.
 * <pre>mvn -q test-compile exec:exec@show-app [-Dshow.out=target/screenshot.png]</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowApp {

    public static void main(String[] args) {
        if (args.length > 0) {
            // The first argument is passed to show() through a system property, since JUnit calls
            // the test method without arguments.
            System.setProperty("showapp.out", args[0]);
        }
        // Request.method runs the one method under the class's RobolectricTestRunner, which builds
        // the sandbox.
        Result result = new JUnitCore().run(Request.method(ShowApp.class, "show"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GalnofenTestHost host = GalnofenTestHost.start();
        // The service is registered before the activity is built, so a bind made while the app
        // starts finds it.
        GooglePlayBillingService.register(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is found from the package's launch intent, not named here, so this
        // code names no screen class.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GalnofenInternal.isReady() && Whatsbooks.getInstance().isReady();
            }
        });
        // the banner is asked for 5 s after the start; then it loads
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The deadline comes from System.currentTimeMillis, read once; the loop below keeps
        // calling runUntil until 3000 ms past it have gone.
        final long settled = System.currentTimeMillis() + 3000;
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > settled;
            }
        });

        View root = activity.getWindow().getDecorView();
        // The screen is 360 by 640 dp at xhdpi, that is 2 px per dp, so the decor view is sized
        // for 720 by 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("showapp.out", "target/screenshot.png"));
        // A bare file name has no parent directory, so nothing is made in that case.
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // The host is stopped only after the file is written.
        host.stop();
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
