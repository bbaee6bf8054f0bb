package galnofen.android.impl.util;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.NetworkException;
import galnofen.android.impl.validation.IsOnlineValidator;

public final class GalnofenUtil {

    private GalnofenUtil() {
    }

    /**
     * @throws GalnofenException when Galnofen has not started, or the
     * AccessDeniedException when the server has denied the application access
     */
    public static void assertGalnofenReadyAndAuthorized() throws GalnofenException {
        if (!GalnofenInternal.isReady()) {
            throw ExceptionManager.newException(GalnofenException.class, "Galnofen is not ready");
        }
        GalnofenContext context = GalnofenInternal.getInstance().getGalnofenContext();
        if (!context.isApplicationAuthorized()) {
            throw context.getAccessDeniedHandler().getException();
        }
    }

    /**
     * @throws GalnofenException (a NetworkException) when the device is offline
     */
    public static void assertGalnofenOnline() throws GalnofenException {
        if (!new IsOnlineValidator(GalnofenInternal.getInstance().getGalnofenContext()).validate()) {
            throw ExceptionManager.newException(NetworkException.class, "No network connection");
        }
    }
}
