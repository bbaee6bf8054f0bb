/*
 * Exception type that ExceptionManager registers under "SDK.MODULE". Its protected constructors
 * are reached through reflection with setAccessible.
 */
package galnofen.android.impl;

import galnofen.android.GalnofenException;

public class ModuleNotFoundException extends GalnofenException {
    protected ModuleNotFoundException(String detailMessage) {
        super(detailMessage);
    }

    protected ModuleNotFoundException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
