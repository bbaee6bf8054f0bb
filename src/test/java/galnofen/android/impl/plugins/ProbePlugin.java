package galnofen.android.impl.plugins;

import android.os.Build;

import galnofen.android.impl.plugin.BasePlugin;
import galnofen.android.impl.plugin.anotations.Plugin;

/**
 * A plugin that is not child-safe and needs at least the tests' Android version, named "probe" in the envars of
 * the child-safety and start tests.
 */
@Plugin(preload = true, version = "1", minimumOSVersion = Build.VERSION_CODES.VANILLA_ICE_CREAM)
public class ProbePlugin extends BasePlugin {

    @Override
    public void init() {
    }
}
