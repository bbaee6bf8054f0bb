package galnofen.android.messaging;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.GalnofenTestHost;
import galnofen.android.appevent.AppEvents;
import galnofen.backend.BackendServer;

/**
 * Boots Galnofen against the backend stand-in for a messaging test.
 */
abstract class MessagingTest {

    GalnofenTestHost host;
    BackendServer server;
    GalnofenTestHost.HookedActivity activity;
    String installId;

    @Before
    public void setUp() throws Exception {
        host = GalnofenTestHost.start();
        server = host.getServer();
        activity = host.createActivity().get();
        installId = server.getInstallIds().iterator().next();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Syncs the messages as the application's purchase-completed event does. */
    void sync() {
        AppEvents.report("iap_purchaseCompleted", activity).execute();
    }

    /** Waits for the condition, a minute at most (the SSE stream may be reconnecting). */
    void await(Callable<Boolean> condition) throws Exception {
        for (int attempt = 1; ; attempt++) {
            try {
                host.runUntil(condition);
                return;
            } catch (AssertionError e) {
                if (attempt == 3) {
                    throw e;
                }
            }
        }
    }

    /** Waits until the recorder got the method called the given number of times. */
    void await(final Recorder recorder, final String method, final int count) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recorder.calls(method).size() >= count;
            }
        });
    }

    /** Waits for the send callback's call with the outbox copy and checks that it reports a failure: no sent copy, an error. */
    void awaitFailure(final Recorder recorder, final String method, final Object outbox) throws Exception {
        final List<Object[]> found = new ArrayList<Object[]>();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Object[] args : recorder.calls(method)) {
                    if (outbox.equals(args[1])) {
                        return found.add(args);
                    }
                }
                return false;
            }
        });
        assertNull(found.get(0)[0]);
        assertNotNull(found.get(0)[3]);
    }

    /** Runs a find command and waits for its messages. */
    ArrayList<Message> find(FindMessagesCommand command) throws Exception {
        final ArrayList<ArrayList<Message>> found = new ArrayList<ArrayList<Message>>();
        command.setCallback(new FindMessagesCallback() {
            @Override
            public void onFindMessages(ArrayList<Message> messages, CallbackContext context, GalnofenException error) {
                found.add(messages);
            }
        }).execute();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !found.isEmpty();
            }
        });
        return found.get(0);
    }

    static JSONObject text(String text) throws Exception {
        return new JSONObject().put("text", text);
    }
}
