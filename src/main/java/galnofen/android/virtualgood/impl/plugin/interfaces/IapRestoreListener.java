package galnofen.android.virtualgood.impl.plugin.interfaces;

import galnofen.android.virtualgood.impl.data.IapRestore;

/**
 * Receives the purchases an app store found owned for an {@link IapRestore}.
 */
public interface IapRestoreListener {

    void onIapRestoreSuccess(IapRestore iapRestore);

    void onIapRestoreFailed(IapRestore iapRestore);
}
