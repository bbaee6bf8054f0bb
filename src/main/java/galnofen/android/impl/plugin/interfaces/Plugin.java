package galnofen.android.impl.plugin.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import galnofen.android.impl.plugin.PluginContext;
import galnofen.android.impl.plugin.PluginMetadata;

/**
 * A plugin of the SDK, loaded by the PluginManager from the envars that name it.
 * Its lifecycle methods follow the application's activities.
 */
public interface Plugin {

    void setPluginContext(PluginContext context);

    PluginMetadata getMetadata();

    void setMetadata(PluginMetadata metadata);

    void init();

    boolean isEnabled();

    String getVersion();

    String getEnvarsNamespace();

    String getName();

    void onCreate(Activity activity, Bundle savedInstanceState);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onRestart(Activity activity);

    void onDestroy(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onSaveInstanceState(Bundle outState);
}
