package galnofen.android.virtualgood.impl.callback;

import galnofen.android.Callback;

/**
 * Callback to receive notification on the lifecycle state for the IapSdk provided to
 * Virtual Good Module
 */
public interface VirtualGoodModuleLifeCycleCallback extends Callback {
    /**
     * Triggered when IapSdk is ready. VirtualGoodModule can be activated.
     */
    public void onVirtualGoodModuleReady();

    /**
     * Triggered when IapSdk is not ready. VirtualGoodModule cannot be activated.
     */
    public void onVirtualGoodModuleNotReady();
}
