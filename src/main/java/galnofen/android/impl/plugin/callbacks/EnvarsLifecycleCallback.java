/*
 * Callback for envars load and update; PluginManager re-runs init on both.
 */
package galnofen.android.impl.plugin.callbacks;

import galnofen.android.Callback;

public interface EnvarsLifecycleCallback extends Callback {

    void onEnvarsLoad();

    void onEnvarsUpdate();

}
