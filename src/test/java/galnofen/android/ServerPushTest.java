package galnofen.android;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galnofen.android.impl.GalnofenInternal;

/**
 * A result the server pushes over the SSE stream reaches its handler: here an envars update.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerPushTest {

    private GalnofenTestHost host;

    @Before
    public void setUp() throws Exception {
        host = GalnofenTestHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void pushedEnvarsReachTheCargoCallback() throws Exception {
        final List<JSONObject> cargos = new CopyOnWriteArrayList<JSONObject>();
        host.createActivity();
        Callbacks.set(new DetectEnvarsCargoChangeCallback() {
            @Override
            public void onDetectEnvarsCargoChange(JSONObject cargo) {
                cargos.add(cargo);
            }
        });
        String installId = GalnofenInternal.getInstance().getGalnofenContext().getDeviceIdentifiers().getInstallId().getId();
        JSONObject envars = host.getServer().getEnvars();
        envars.getJSONObject("galnofen").getJSONObject("cargo").put("cooldownTime", 60000);

        host.getServer().pushResult(installId, "getEnvars", new JSONObject().put("envars", envars)
                .put("envarsFp", new JSONObject().put("new", new JSONObject().put("v", "pushed"))));
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cargos.isEmpty() && cargos.get(cargos.size() - 1).optLong("cooldownTime") == 60000;
            }
        });

        assertEquals(100, cargos.get(cargos.size() - 1).getInt("readLimit"));
    }
}
