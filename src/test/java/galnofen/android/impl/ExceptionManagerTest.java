/*
 * Registers three codes of the access family and checks how ExceptionManager.newException picks a
 * class and message from a code, an optional sub-code and the asked type, and how it wraps a
 * cause. The test expects the entry for code.subcode to win when present, the bare code to serve
 * when the sub-code is null, and an unknown code to fall back to the asked type with a generic
 * message. A cause of the asked kind comes back unwrapped.
 */
package galnofen.android.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galnofen.android.AccessBannedException;
import galnofen.android.AccessDeniedException;
import galnofen.android.BadCredentialsException;
import galnofen.android.GalnofenException;
import galnofen.android.InvalidArgumentException;

/**
 * Server error codes to SDK exceptions, in the way the API error handling and AccessDeniedHandler use them.
 */
@RunWith(RobolectricTestRunner.class)
public class ExceptionManagerTest {

    @Test
    public void errorCodesMapToTheirRegisteredExceptions() {
        ExceptionManager.register("UNAUTHORIZED_ACCESS", "Access Denied", AccessDeniedException.class);
        ExceptionManager.register("UNAUTHORIZED_ACCESS.BAD_CREDENTIALS", "Bad credentials.", BadCredentialsException.class);
        ExceptionManager.register("UNAUTHORIZED_ACCESS.BANNED_ACCESS", "Banned access.", AccessBannedException.class);

        // UNAUTHORIZED_ACCESS with sub-code BANNED_ACCESS finds the entry registered as
        // UNAUTHORIZED_ACCESS.BANNED_ACCESS; its class is a subtype of the asked
        // AccessDeniedException, so that class and its message are used.
        AccessDeniedException banned = ExceptionManager.newException("UNAUTHORIZED_ACCESS", "BANNED_ACCESS", AccessDeniedException.class);
        assertEquals(AccessBannedException.class, banned.getClass());
        assertEquals("Banned access.", banned.getMessage());

        // A null sub-code looks up the bare code and gets its own class and message.
        AccessDeniedException denied = ExceptionManager.newException("UNAUTHORIZED_ACCESS", null, AccessDeniedException.class);
        assertEquals(AccessDeniedException.class, denied.getClass());
        assertEquals("Access Denied", denied.getMessage());

        // a registered class that is not the caller's kind is not used; the message still is
        GalnofenException module = ExceptionManager.newException("SDK", "MODULE", AccessDeniedException.class);
        assertEquals(AccessDeniedException.class, module.getClass());
        assertEquals("Module not found.", module.getMessage());

        // An unregistered code gives the asked class with the message Internal error.
        GalnofenException unknown = ExceptionManager.newException("NOT_A_CODE", null, GalnofenException.class);
        assertEquals(GalnofenException.class, unknown.getClass());
        assertEquals("Internal error.", unknown.getMessage());
    }

    @Test
    public void causesAreWrappedUnlessAlreadyOfTheAskedKind() {
        IOException io = new IOException("disk");
        // The IOException is kept as the cause, and its message is appended after "caused by: ".
        InvalidArgumentException wrapped = ExceptionManager.newException(InvalidArgumentException.class, io);
        assertSame(io, wrapped.getCause());
        assertTrue(wrapped.getMessage().endsWith("caused by: disk"));

        // A cause that already is an instance of the asked type is returned as is, not wrapped
        // again.
        assertSame(wrapped, ExceptionManager.newException(GalnofenException.class, wrapped));
    }
}
