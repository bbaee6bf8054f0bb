/*
 * Keeps the current access-denied state and reports it to deny-access callbacks as they are added.
 * Its constructor registers three error codes with ExceptionManager so matching server errors map
 * to the access exception types; a null exception means the application is authorized.
 */
package galnofen.android.impl.api;

import galnofen.android.AccessBannedException;
import galnofen.android.AccessDeniedException;
import galnofen.android.BadCredentialsException;
import galnofen.android.Callback;
import galnofen.android.DenyAccessCallback;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.plugin.callbacks.CallbackChangeCallback;

public class AccessDeniedHandler implements CallbackChangeCallback {
	/**
	 * Null until setException stores a denial; passing null to setException clears it again.
	 */
	private AccessDeniedException exception;


    public AccessDeniedHandler() {
        ExceptionManager.register("UNAUTHORIZED_ACCESS", "Access Denied", AccessDeniedException.class);
        ExceptionManager.register("UNAUTHORIZED_ACCESS.BAD_CREDENTIALS", "Bad credentials.", BadCredentialsException.class);
        ExceptionManager.register("UNAUTHORIZED_ACCESS.BANNED_ACCESS", "Banned access.", AccessBannedException.class);
    }

    @Override
    public void onCallbackAdd(Callback callback) {
        // Only a newly added DenyAccessCallback is notified, and only while a denial is stored; a
        // denial set later does not reach callbacks that were already added.
        if (callback instanceof DenyAccessCallback && !isApplicationAuthorized()) {
            try {
                DenyAccessCallback accessDeniedCallback = (DenyAccessCallback) callback;
                accessDeniedCallback.onDenyAccess(exception);
            }catch (Exception ex) {
                //do nothing
            }
        }
    }

    @Override
    public void onCallbackRemove(Callback callback) {
        
    }

    public boolean isApplicationAuthorized() {
        return exception == null;
    }

    public AccessDeniedException getException() {
        return exception;
    }

    public void setException(AccessDeniedException exception) {
        this.exception = exception;
    }
}
