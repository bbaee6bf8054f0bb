/*
 * Notified by PluginManager at the end of every init run.
 */
package galnofen.android.impl.plugin;

import galnofen.android.Callback;

public interface PluginMangerLifeCycleCallback extends Callback {

	void onPluginManagerUpdate();
}
