package miveren.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.android.vending.billing.GooglePlayBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import galnofen.android.GalnofenTestHost;
import galnofen.android.impl.GalnofenInternal;
import galnofen.backend.BackendServer;

import miveren.android.sdk.ReadActivity;
import miveren.android.sdk.Whatsbooks;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app as a phone runs it: MainApplication (created by Robolectric from the manifest), the backend
 * replacement and Google Play's billing stand-in on this machine, MainFragmentActivity launched.
 */
final class AppHost {

    final GalnofenTestHost host;
    final BackendServer server;
    final GooglePlayBillingService billing;
    ActivityController<MainFragmentActivity> controller;
    MainFragmentActivity activity;

    private AppHost(GalnofenTestHost host) {
        this.host = host;
        this.server = host.getServer();
        this.billing = GooglePlayBillingService.register(RuntimeEnvironment.getApplication());
    }

    static AppHost start() throws Exception {
        return new AppHost(GalnofenTestHost.start());
    }

    /** Sets the envars cargo the server sends (read limit, cooldown time in ms). */
    AppHost cargo(int readLimit, long cooldownTime) throws Exception {
        JSONObject envars = server.getEnvars();
        envars.getJSONObject("galnofen").put("cargo", new JSONObject().put("readLimit", readLimit).put("cooldownTime", cooldownTime));
        server.setEnvars(envars);
        return this;
    }

    /** Launches MainFragmentActivity and waits until the books are imported and Galnofen has the server's envars. */
    AppHost launch() throws Exception {
        runUntil(() -> Whatsbooks.getInstance().isReady());
        controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        activity = controller.get();
        runUntil(() -> GalnofenInternal.isReady() && server.getEnvars().getJSONObject("galnofen").getJSONObject("cargo").toString()
                .equals(GalnofenInternal.getInstance().getGalnofenServices().getEnvars().getCargo().toString()));
        return this;
    }

    SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
    }

    void runUntil(Callable<Boolean> condition) throws Exception {
        host.runUntil(condition);
    }

    /** Opens the reader the activity started, once it shows its first lines. */
    ActivityController<ReadActivity> reader(Activity from) throws Exception {
        Intent started = shadowOf(from).getNextStartedActivity();
        ActivityController<ReadActivity> reader = Robolectric.buildActivity(ReadActivity.class, started).setup();
        runUntil(() -> reader.get().findViewById(miveren.android.sdk.R.id.loading).getVisibility() == View.GONE);
        return reader;
    }

    static void tap(ReadActivity reader) {
        reader.findViewById(R.id.next_button).performClick();
    }

    /** The names of the app events that reached the server. */
    List<String> events() {
        List<String> names = new ArrayList<>();
        for (String installId : server.getInstallIds()) {
            for (JSONObject event : server.getEvents(installId)) {
                names.add(event.optString("ev"));
            }
        }
        return names;
    }
}
