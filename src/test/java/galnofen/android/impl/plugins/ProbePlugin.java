package galnofen.android.impl.plugins;

import galnofen.android.impl.plugin.BasePlugin;
import galnofen.android.impl.plugin.anotations.Plugin;

/**
 * A plugin that is not child-safe, named "probe" in the envars of the child-safety test.
 */
@Plugin(preload = true, version = "1")
public class ProbePlugin extends BasePlugin {

    @Override
    public void init() {
    }
}
