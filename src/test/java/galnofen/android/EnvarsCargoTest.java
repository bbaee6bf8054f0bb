/*
 * Registers a cargo callback after the SDK is ready and asserts that it has already been called
 * once when Callbacks.set returns. The cargo it receives carries readLimit and cooldownTime from
 * the bundled envars.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A cargo callback set after the start receives galnofen.cargo of the loaded envars at once.
 */
@RunWith(RobolectricTestRunner.class)
public class EnvarsCargoTest {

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
    public void cargoCallbackReceivesTheBundledCargo() throws Exception {
        final List<JSONObject> cargos = new CopyOnWriteArrayList<JSONObject>();
        host.createActivity();

        Callbacks.set(new DetectEnvarsCargoChangeCallback() {
            @Override
            public void onDetectEnvarsCargoChange(JSONObject cargo) {
                cargos.add(cargo);
            }
        });

        // No looper runs between set and this check, so the single delivery is expected to happen
        // within set.
        assertEquals(1, cargos.size());
        assertEquals(100, cargos.get(0).getInt("readLimit"));
        assertEquals(2400000, cargos.get(0).getLong("cooldownTime"));
    }
}
