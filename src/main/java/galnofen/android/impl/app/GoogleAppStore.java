package galnofen.android.impl.app;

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
}
