package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
 * Apps are found on the server, an unknown id is not found, and an app found once comes from the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class FindAppsTest {

    static class Finds implements FindOneAppCallback {
        final List<App> apps = new CopyOnWriteArrayList<App>();
        final List<GalnofenException> errors = new CopyOnWriteArrayList<GalnofenException>();

        @Override
        public void onFindOneApp(App app, CallbackContext callbackContext, GalnofenException error) {
            apps.add(app);
            errors.add(error);
        }
    }

    private GalnofenTestHost host;

    private void waitForFinds(final Finds finds, final int count) throws Exception {
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return finds.apps.size() == count;
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        host = GalnofenTestHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void appsComeFromTheServerThenFromTheCache() throws Exception {
        final Finds finds = new Finds();
        host.createActivity();

        new FindAppsCommand("wb-poems").setCallback(finds).execute();
        waitForFinds(finds, 1);
        new FindAppsCommand("no-such-app").setCallback(finds).execute();
        waitForFinds(finds, 2);
        host.stop();
        new FindAppsCommand("wb-poems").setCallback(finds).execute();

        assertEquals("Whatspoems", finds.apps.get(0).getName());
        assertNull(finds.apps.get(1));
        assertTrue(finds.errors.get(1) instanceof AppNotFoundException);
        assertEquals(3, finds.apps.size());
        assertEquals("miveren.android.poems", finds.apps.get(2).getPackageName());
    }
}
