/*
 * Checks four paths of the API layer against one shared test host: a result the server pushes for
 * this install must reach the envars cargo callback, the SSE buffer must keep the last event id
 * across an event that has none, a parsed result must report the forced retry delay, and a
 * throttle must send or look up its queued calls while another thread removes or adds calls. The
 * host starts lazily in setUp and stops once in tearDownClass. Every test that touches
 * GalnofenInternal calls createActivity first.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.api.ApiRequest;
import galnofen.android.impl.api.ApiRequestThrottle;
import galnofen.android.impl.api.ApiRequestThrottleListener;
import galnofen.android.impl.api.ApiResponse;
import galnofen.android.impl.api.NopTask;
import galnofen.android.impl.api.sse.SseBuffer;

/**
 * A result the server pushes over the SSE stream reaches its handler: here an envars update. The stream
 * resumes from the last event id; a result keeps the retry delay the server forces; the calls waiting for
 * the server are sent and looked up while other threads change their queue.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerPushTest {

    /** Galnofen boots once per test class, against this server. */
    private static GalnofenTestHost host;

    @Before
    public void setUp() throws Exception {
        // setUp runs before every test but the field is static, so the null check makes only the
        // first test start the host and the later ones reuse it.
        if (host == null) {
            host = GalnofenTestHost.start();
        }
    }

    @AfterClass
    public static void tearDownClass() {
        host.stop();
    }

    @Test
    public void pushedEnvarsReachTheCargoCallback() throws Exception {
        // A copy-on-write list lets the callback append while the runUntil condition reads its
        // size and last element without a concurrent-modification failure.
        final List<JSONObject> cargos = new CopyOnWriteArrayList<JSONObject>();
        host.createActivity();
        Callbacks.set(new DetectEnvarsCargoChangeCallback() {
            @Override
            public void onDetectEnvarsCargoChange(JSONObject cargo) {
                cargos.add(cargo);
            }
        });
        // The push is addressed by install id, so the test reads the id the booted SDK holds for
        // this device.
        String installId = GalnofenInternal.getInstance().getGalnofenContext().getDeviceIdentifiers().getInstallId().getId();
        JSONObject envars = host.getServer().getEnvars();
        // Only cooldownTime changes, to 60000; the rest of the server's envars go out unchanged,
        // and the final assertion expects readLimit 100 to survive alongside it.
        envars.getJSONObject("galnofen").getJSONObject("cargo").put("cooldownTime", 60000);

        // The pushed result has the shape of a getEnvars response: the envars object plus an
        // envarsFp whose new value v is the string pushed.
        host.getServer().pushResult(installId, "getEnvars", new JSONObject().put("envars", envars)
                .put("envarsFp", new JSONObject().put("new", new JSONObject().put("v", "pushed"))));
        // The list may hold entries other than the pushed one, so the wait checks the last entry
        // for the pushed cooldownTime.
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cargos.isEmpty() && cargos.get(cargos.size() - 1).optLong("cooldownTime") == 60000;
            }
        });

        assertEquals(100, cargos.get(cargos.size() - 1).getInt("readLimit"));
    }

    @Test
    public void anEventWithoutIdKeepsTheLastEventId() throws Exception {
        host.createActivity();
        SseBuffer buffer = new SseBuffer(GalnofenInternal.getInstance().getGalnofenServices().getApiManager());
        // Two events separated by a blank line: the first carries id 7, the second has no id line,
        // and the buffer must still report 7 after it.
        buffer.inject("id: 7\ndata: {\"results\":[]}\n\ndata: {\"results\":[]}\n\n".getBytes(StandardCharsets.UTF_8));

        assertEquals("7", buffer.getLastEventId());
    }

    @Test
    public void aResultKeepsTheRetryDelayTheServerForces() throws Exception {
        // Retry params total 1, remaining 2, forceDelay 30; the assertion expects the forced 30
        // seconds as the next attempt.
        ApiResponse response = new ApiResponse().processResults("{\"results\":[{\"method\":\"getEnvars\","
                + "\"params\":{\"retry\":{\"total\":1,\"remaining\":2,\"forceDelay\":30}}}]}");

        assertEquals(30, response.getResults().get(0).getRetry().getNextAttemptInSeconds());
    }

    @Test
    public void aCallRemovedOnAnotherThreadDuringTheSendingWaitsForIt() throws Exception {
        host.createActivity();
        final List<ApiRequest> sent = new CopyOnWriteArrayList<ApiRequest>();
        final ApiRequest[] requests = {request("getEnvars"), request("reportEvents"), request("findApp")};
        // A one-element array lets the anonymous listener reach the throttle, which is not yet
        // assigned when the listener is built.
        final ApiRequestThrottle[] throttle = new ApiRequestThrottle[1];
        throttle[0] = throttle(new ApiRequestThrottleListener() {
            @Override
            public void executeApiRequest(ApiRequest apiRequest) {
                sent.add(apiRequest);
                // On the first send only, another thread removes the third request and this thread
                // waits up to 500 ms for it; the assertion expects all three sent in order, so a
                // remove issued during sending must not drop a call from this run.
                if (sent.size() == 1) {
                    Thread remover = new Thread(() -> throttle[0].remove(requests[2]));
                    remover.start();
                    try {
                        remover.join(500);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }

            @Override
            public void failApiRequest(ApiRequest apiRequest) {
            }
        });
        for (ApiRequest request : requests) {
            throttle[0].submit(request);
        }
        // run is called directly on the test thread, so the whole send finishes before the
        // assertion.
        throttle[0].start();
        throttle[0].run();

        assertEquals(Arrays.asList(requests), sent);
    }

    @Test
    public void callsAreLookedUpByMethodWhileOthersComeAndGo() throws Exception {
        host.createActivity();
        // A null listener is enough because this throttle is never started, so nothing is sent.
        final ApiRequestThrottle throttle = throttle(null);
        for (int i = 0; i < 50; i++) {
            throttle.submit(request("getEnvars"));
        }
        // The other thread adds and removes 2000 reportEvents calls one at a time, changing the
        // queue while the test thread reads it.
        Thread submitter = new Thread(() -> {
            for (int i = 0; i < 2000; i++) {
                ApiRequest request = request("reportEvents");
                throttle.submit(request);
                throttle.remove(request);
            }
        });
        submitter.start();
        // Every read made during the churn must see exactly the 50 getEnvars calls, neither
        // failing nor counting reportEvents calls.
        while (submitter.isAlive()) {
            assertEquals(50, throttle.getApiRequest("getEnvars").size());
        }
    }

    /** A throttle of the started SDK's context, not started: submitted calls wait in it. */
    private static ApiRequestThrottle throttle(ApiRequestThrottleListener listener) {
        GalnofenInternal galnofen = GalnofenInternal.getInstance();
        return new ApiRequestThrottle(listener, galnofen.getGalnofenContext(), new NopTask(galnofen.getGalnofenServices().getApiManager()));
    }

    /**
     * Builds an empty request whose payload names only the API method, which is all the throttle's
     * lookups by method need.
     */
    private static ApiRequest request(String method) {
        ApiRequest request = new ApiRequest();
        request.getApiPayload().setApiMethod(method);
        return request;
    }
}
