package galnofen.android.impl.appstore;

import android.app.Activity;

/**
 * Implemented by an in-app purchase plugin whose app store needs the user to sign in.
 */
public interface LoginLogoutSupport {

    void login(Activity activity);

    void logout(Activity activity);

    boolean supportsLoginLogout();
}
