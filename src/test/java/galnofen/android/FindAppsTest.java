/*
 * Covers three things: the find command against the server and its cache, a regulator subclass
 * that batches several app ids, and the validation helper. The first test runs finds in order,
 * each waiting for its callback, and then stops the server so the third find can only be answered
 * from cache. The second drives ApiObjectCacheRegulator without a network: reported apps fill its
 * cache, and execute only records which ids it was asked to fetch. The third checks that a delayed
 * validation throws only when validate is called.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galnofen.android.impl.app.BaseApp;
import galnofen.android.impl.app.FindOneAppCallback;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.util.regulator.ApiObjectCacheRegulator;
import galnofen.android.impl.util.regulator.Collector;
import galnofen.android.impl.util.regulator.CollectorListener;
import galnofen.android.impl.validation.Validation;

import org.json.JSONObject;

/**
 * Apps are found on the server, an unknown id is not found, and an app found once comes from the cache; a find of
 * several apps fetches only the missing ones and completes once; a find's arguments are validated.
 */
@RunWith(RobolectricTestRunner.class)
public class FindAppsTest {

    /**
     * Records each answer's app and error at the same position, so index i of both lists belongs
     * to the i-th answer; a not-found answer adds a null app.
     */
    static class Finds implements FindOneAppCallback {
        final List<App> apps = new CopyOnWriteArrayList<App>();
        final List<GalnofenException> errors = new CopyOnWriteArrayList<GalnofenException>();

        @Override
        public void onFindOneApp(App app, CallbackContext callbackContext, GalnofenException error) {
            apps.add(app);
            errors.add(error);
        }
    }

    /** Finds several apps at once; keeps the ids it fetches and the finds it completes. */
    static class SeveralApps extends ApiObjectCacheRegulator<String, App> {
        final List<List<String>> fetched = new ArrayList<List<String>>();
        final List<List<App>> completed = new ArrayList<List<App>>();

        /**
         * execute is overridden to only record its ids, so no request leaves this regulator.
         */
        SeveralApps() {
            super(null, new ObjectCache(), App.class);
        }

        /**
         * Copies the ids into the mutable ArrayList that regulatesApi takes, and registers a
         * listener that records each completion.
         */
        void find(String... appIds) throws Exception {
            regulatesApi(new ArrayList<String>(Arrays.asList(appIds)), new CollectorListener<String, App>() {
                @Override
                public void onComplete(ArrayList<App> apps, HashMap<String, GalnofenException> errors) {
                    completed.add(apps);
                }
            });
        }

        /**
         * The test asserts that this receives only the ids missing from the cache, in a single
         * call.
         */
        @Override
        protected void execute(ArrayList<String> appIds, Collector<String, App> collector) {
            fetched.add(appIds);
        }

        /**
         * The key the regulator uses to match reported apps against requested ids.
         */
        @Override
        public String getKey(App app) {
            return app.getAppId();
        }
    }

    private GalnofenTestHost host;

    /**
     * Waits until the callback has run count times in total, null answers included.
     */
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
        // With the server stopped, the third find cannot use the network; no wait follows, so its
        // answer is expected from the cache during execute.
        host.stop();
        new FindAppsCommand("wb-poems").setCallback(finds).execute();

        assertEquals("Whatspoems", finds.apps.get(0).getName());
        // The second answer is a null app, with an AppNotFoundException at the same position.
        assertNull(finds.apps.get(1));
        assertTrue(finds.errors.get(1) instanceof AppNotFoundException);
        assertEquals(3, finds.apps.size());
        assertEquals("miveren.android.poems", finds.apps.get(2).getPackageName());
    }

    @Test
    public void aFindOfSeveralAppsFetchesTheMissingOnesAndCompletesOnce() throws Exception {
        SeveralApps regulator = new SeveralApps();
        // a is cached before the find, so only b and c should be fetched.
        regulator.report(app("a"));

        regulator.find("a", "b", "c");
        regulator.report(app("b"));
        regulator.report(app("c"));
        // A duplicate report after completion must not complete the find a second time.
        regulator.report(app("b"));

        // One fetch call carrying both missing ids in request order.
        assertEquals(Arrays.asList(Arrays.asList("b", "c")), regulator.fetched);
        assertEquals(1, regulator.completed.size());
        assertEquals(3, regulator.completed.get(0).size());
        // Once the find is complete, neither the cached id nor a reported one is still being
        // collected.
        assertFalse(regulator.isCollecting("a"));
        assertFalse(regulator.isCollecting("b"));
    }

    @Test
    public void validationTakesAFilledByteArrayAndRejectsAMissingJsonObject() throws Exception {
        Validation<GalnofenException> validation = new Validation<GalnofenException>(GalnofenException.class);
        // A one-byte array counts as filled, so this check passes at once.
        validation.assertVariableNotEmptyOrThrow(new byte[] {1}, "data");
        // Delayed: the null object is only noted here, and causes a GalnofenException when
        // validate runs.
        validation.delayAssertJsonNotNullAndKeyExists(null, "app");
        try {
            validation.validate();
            fail("a missing json object passed");
        } catch (GalnofenException expected) {
        }
    }

    /**
     * Builds an app from the minimal JSON fields these tests need; appId, name and packageName all
     * get the same id.
     */
    private static App app(String appId) throws Exception {
        return new BaseApp(null, new JSONObject().put("appId", appId).put("name", appId)
                .put("packageName", appId).put("appStore", "google"));
    }
}
