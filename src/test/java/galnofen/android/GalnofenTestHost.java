package galnofen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.Callable;

import galnofen.android.impl.GalnofenInternal;
import galnofen.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Boots Galnofen in a Robolectric test against the backend stand-in.
 * <pre>
 * GalnofenTestHost host = GalnofenTestHost.start();        // server with DefaultAppConfig's id and secret,
 *                                                          // galnofen.android.api.debugUrl pointed at it
 * ActivityController&lt;HookedActivity&gt; c = host.createActivity(); // onCreate boots Galnofen
 * host.runUntil(() -&gt; !host.getServer().getInstallIds().isEmpty());
 * ...
 * host.stop();
 * </pre>
 * Galnofen is a process singleton: a test class boots it once (surefire runs each class in its own JVM),
 * and the debug url must be set before the first boot, as {@link #start()} does.
 */
public final class GalnofenTestHost {

    private static final long TIMEOUT_MILLIS = 20000;

    private final BackendServer server;

    private GalnofenTestHost(BackendServer server) {
        this.server = server;
    }

    /**
     * Starts the server with the application's app id and secret and points the SDK at it.
     */
    public static GalnofenTestHost start() throws Exception {
        DefaultAppConfig config = new DefaultAppConfig();
        BackendServer server = new BackendServer(config.getAppId(), config.getAppSecret());
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("galnofen.android.api.debugUrl", server.getBaseUrl());
        return new GalnofenTestHost(server);
    }

    public BackendServer getServer() {
        return server;
    }

    /**
     * Creates, starts and resumes an activity that calls the lifecycle hooks (the first one boots Galnofen),
     * then runs the looper until Galnofen is ready.
     */
    public ActivityController<HookedActivity> createActivity() throws Exception {
        ActivityController<HookedActivity> controller = Robolectric.buildActivity(HookedActivity.class).setup();
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GalnofenInternal.isReady();
            }
        });
        return controller;
    }

    /**
     * Runs the main looper until the condition holds.
     *
     * @throws AssertionError when it does not hold within 20 seconds
     */
    public void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the phone's active network (null: offline) and broadcasts the change, as Android does.
     *
     * @return the network it replaces
     */
    public NetworkInfo setNetwork(NetworkInfo network) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo replaced = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return replaced;
    }

    public void stop() {
        server.stop();
    }

    /**
     * An activity that calls the lifecycle hooks, as the application's activities do.
     */
    public static class HookedActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LifecycleHooks.onCreate(this, savedInstanceState);
        }

        @Override
        protected void onStart() {
            super.onStart();
            LifecycleHooks.onStart(this);
        }

        @Override
        protected void onResume() {
            super.onResume();
            LifecycleHooks.onResume(this);
        }

        @Override
        protected void onPause() {
            LifecycleHooks.onPause(this);
            super.onPause();
        }

        @Override
        protected void onStop() {
            LifecycleHooks.onStop(this);
            super.onStop();
        }

        @Override
        protected void onDestroy() {
            LifecycleHooks.onDestroy(this);
            super.onDestroy();
        }

        @Override
        public void onBackPressed() {
            if (!LifecycleHooks.onBackPressed(this)) {
                super.onBackPressed();
            }
        }
    }
}
