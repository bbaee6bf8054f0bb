/*
 * Abstract plugin base that adds the SystemPlugin type, so BasePlugin merges default envars and
 * treats the plugin as enabled.
 */
package galnofen.android.impl.plugin;

import galnofen.android.impl.plugin.interfaces.SystemPlugin;

public abstract class BaseSystemPlugin extends BasePlugin implements SystemPlugin {
	
}
