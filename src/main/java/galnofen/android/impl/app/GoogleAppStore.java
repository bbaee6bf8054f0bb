package galnofen.android.impl.app;

import android.content.Context;
import android.content.Intent;

import galnofen.android.App;
import galnofen.android.impl.plugin.PluginManager;

/**
 * Google Play, the app store of this build; its in-app purchase plugin is "googleiap".
 */
public class GoogleAppStore extends AbstractAppStore {

    public GoogleAppStore(PluginManager pluginManager) {
        super(pluginManager);
    }

    @Override
    public String getAppStoreId() {
        return "google";
    }

    @Override
    public String getName() {
        return "Google Play";
    }

    /**
     * Opens the app's store link (e.g. <code>market://details?id=…</code>) when the phone can resolve it,
     * else as any app store does.
     */
    @Override
    public void launchApp(App app, Context ctx) {
        if (app.getAppUrl() != null && isDeepLinkValid(app.getAppUrl().toString(), ctx)) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, app.getAppUrl()));
        } else {
            super.launchApp(app, ctx);
        }
    }
}
