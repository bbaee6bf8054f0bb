/*
 * Checks that a server expecting a different app secret rejects the SDK: the denial callback
 * fires, and a later find command reports the same kind of failure through its own callback. The
 * secret is changed before any activity boots the SDK, the main looper runs until a denial
 * arrives, and only then is one command issued.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galnofen.android.impl.app.FindOneAppCallback;

/**
 * A wrong app secret denies access: the application is told, and commands then fail with the denial.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessDeniedTest {

    private GalnofenTestHost host;

    @Before
    public void setUp() throws Exception {
        host = GalnofenTestHost.start();
        // Replaces the secret that the host's start gave the server, so the secret in
        // DefaultAppConfig no longer matches when the activity boots the SDK.
        host.getServer().setAppSecret("another-secret");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void wrongSecretDeniesAccessAndCommandsFail() throws Exception {
        // Copy-on-write lists let a callback add entries while the test thread reads them, without
        // extra locking.
        final List<AccessDeniedException> denials = new CopyOnWriteArrayList<AccessDeniedException>();
        final List<GalnofenException> errors = new CopyOnWriteArrayList<GalnofenException>();
        host.createActivity();
        Callbacks.set(new DenyAccessCallback() {
            @Override
            public void onDenyAccess(AccessDeniedException e) {
                denials.add(e);
            }
        });
        // Waits for the first denial; runUntil fails the test with an AssertionError if none
        // arrives within 20 seconds.
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !denials.isEmpty();
            }
        });

        // The assertions follow execute without any waiting, so the failure is expected to reach
        // this callback during execute itself, as a BadCredentialsException.
        new FindAppsCommand("wb-poems").setCallback(new FindOneAppCallback() {
            @Override
            public void onFindOneApp(App app, CallbackContext callbackContext, GalnofenException error) {
                errors.add(error);
            }
        }).execute();

        assertEquals(1, denials.size());
        assertTrue(denials.get(0) instanceof BadCredentialsException);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0) instanceof BadCredentialsException);
    }
}
