/*
 * Changes readLimit in the server's envars before the SDK boots, then runs the looper until the
 * recorder's latest cargo has readLimit 7. cooldownTime, left unchanged, is then checked to have
 * kept its value.
 */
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

/**
 * Envars the server changed reach the application's cargo callback.
 */
@RunWith(RobolectricTestRunner.class)
public class EnvarsFromServerTest {

    /**
     * Records cargos in arrival order, so the latest one is the last element.
     */
    static class CargoRecorder implements DetectEnvarsCargoChangeCallback {
        final List<JSONObject> cargos = new CopyOnWriteArrayList<JSONObject>();

        @Override
        public void onDetectEnvarsCargoChange(JSONObject cargo) {
            cargos.add(cargo);
        }
    }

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
    public void changedServerEnvarsReachTheCargoCallback() throws Exception {
        // Edits galnofen.cargo in the server's envars document and stores it back before
        // createActivity boots the SDK.
        JSONObject envars = host.getServer().getEnvars();
        envars.getJSONObject("galnofen").getJSONObject("cargo").put("readLimit", 7);
        host.getServer().setEnvars(envars);
        final CargoRecorder recorder = new CargoRecorder();

        host.createActivity();
        Callbacks.set(recorder);
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Earlier entries can carry another readLimit, since EnvarsCargoTest shows the
                // bundled cargo is delivered at once; only the last entry is tested.
                return !recorder.cargos.isEmpty() && recorder.cargos.get(recorder.cargos.size() - 1).optInt("readLimit") == 7;
            }
        });

        // cooldownTime was not edited, so its bundled value is expected to remain in the server's
        // cargo.
        assertEquals(2400000, recorder.cargos.get(recorder.cargos.size() - 1).getLong("cooldownTime"));
    }
}
