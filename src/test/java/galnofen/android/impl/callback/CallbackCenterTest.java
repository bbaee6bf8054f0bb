/*
 * Exercises CallbackCenter as the SDK calls it: setCallback registers one object under each
 * callback interface it implements, getCallback returns a proxy that forwards to whatever is
 * registered for an interface and channel, and removeCallbacks clears an interface. Interfaces
 * with an in-memory buffer keep calls made while no callback is set and replay them to the next
 * one. Change listeners on the system channel hear of additions. The small classes below record
 * the calls they get, or throw, and a new center is built before each test.
 */
package galnofen.android.impl.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galnofen.android.Callback;
import galnofen.android.impl.callback.reference.CallbackReference;
import galnofen.android.impl.callback.reference.StrongCallbackReference;
import galnofen.android.impl.callback.reference.WeakCallbackReference;
import galnofen.android.impl.plugin.callbacks.CallbackChangeCallback;

/**
 * The callback center as the app's callbacks (Callbacks.set / remove) and the SDK's commands use it.
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackCenterTest {

    public interface NameCallback extends Callback {
        void onName(String name);
    }

    public interface CountCallback extends Callback {
        void onCount(String count);
    }

    public interface ScoreCallback extends Callback {
        void onScore(int score);
    }

    /**
     * Implements two interfaces, so a single setCallback must make it reachable through both.
     */
    static class Recorder implements NameCallback, CountCallback {
        final List<String> calls = new ArrayList<String>();

        @Override
        public void onName(String name) {
            calls.add("name:" + name);
        }

        @Override
        public void onCount(String count) {
            calls.add("count:" + count);
        }
    }

    static class NameOnly implements NameCallback {
        final List<String> calls = new ArrayList<String>();

        @Override
        public void onName(String name) {
            calls.add("name:" + name);
        }
    }

    /**
     * Throws on every call, so the buffer test can see what happens to a replayed call that fails.
     */
    static class FailingName implements NameCallback {
        @Override
        public void onName(String name) {
            throw new IllegalStateException("not ready for " + name);
        }
    }

    static class Scores implements ScoreCallback {
        final List<Integer> scores = new ArrayList<Integer>();

        @Override
        public void onScore(int score) {
            scores.add(score);
        }
    }

    /**
     * Records each added callback and ignores removals.
     */
    static class ChangeListener implements CallbackChangeCallback {
        final List<Callback> added = new ArrayList<Callback>();

        @Override
        public void onCallbackAdd(Callback callback) {
            added.add(callback);
        }

        @Override
        public void onCallbackRemove(Callback callback) {
        }
    }

    private CallbackCenter center;

    @Before
    public void setUp() {
        center = new CallbackCenter(RuntimeEnvironment.getApplication());
    }

    @Test
    public void setCallbackReachesItThroughEachOfItsInterfaces() {
        Recorder recorder = new Recorder();
        center.setCallback(recorder);

        // getCallback gives a proxy; calling the proxy is what reaches the recorder.
        center.getCallback(NameCallback.class).onName("a");
        center.getCallback(CountCallback.class).onCount("1");

        assertEquals(List.of("name:a", "count:1"), recorder.calls);
        assertTrue(center.hasCallback(NameCallback.class));
    }

    @Test
    public void secondSetReplacesTheFirstOnlyForItsOwnInterfacesAndRemoveTakesThemAway() {
        Recorder first = new Recorder();
        NameOnly second = new NameOnly();
        center.setCallback(first);
        // second implements only NameCallback, so it replaces first there while first stays the
        // CountCallback.
        center.setCallback(second);

        center.getCallback(NameCallback.class).onName("a");
        center.getCallback(CountCallback.class).onCount("1");
        assertEquals(List.of("name:a"), second.calls);
        assertEquals(List.of("count:1"), first.calls);

        center.removeCallbacks(NameCallback.class);
        // After removal the proxy still takes the call without throwing, and nothing reaches
        // second.
        center.getCallback(NameCallback.class).onName("b");
        assertEquals(List.of("name:a"), second.calls);
        assertFalse(center.hasCallback(NameCallback.class));
    }

    @Test
    public void channelsKeepCallbacksApart() {
        NameOnly onOne = new NameOnly();
        NameOnly onDefault = new NameOnly();
        center.addCallback(onOne, "one");
        center.addCallback(onDefault);

        // The proxy for channel one reaches only the callback added there, not the one added with
        // no channel.
        NameCallback proxy = center.getCallback(NameCallback.class, center.getChannel("one"));
        proxy.onName("a");

        assertEquals(List.of("name:a"), onOne.calls);
        assertTrue(onDefault.calls.isEmpty());
        // hasCallback on the proxy is true for channel one, where onOne sits, and false for
        // channel two, which holds nothing.
        assertTrue(CallbackCenter.hasCallback(proxy, center.getChannel("one")));
        assertFalse(CallbackCenter.hasCallback(proxy, center.getChannel("two")));
    }

    @Test
    public void commandCallbackGetsTheResultOnceAndRegisteredOnesOnlyWhenAsked() {
        NameOnly inline = new NameOnly();
        NameOnly registered = new NameOnly();
        center.setCallback(registered);
        center.addCallback(inline);

        // With false only the command's own callback gets the call; with true the registered one
        // gets it too, and inline still gets it once, not a second time as a registered callback.
        center.getCallback(NameCallback.class, inline, false).onName("own");
        center.getCallback(NameCallback.class, inline, true).onName("all");

        assertEquals(List.of("name:own", "name:all"), inline.calls);
        assertEquals(List.of("name:all"), registered.calls);
    }

    @Test
    public void changeListenersHearOfOtherCallbacksNotOfThemselves() {
        ChangeListener listener = new ChangeListener();
        // The expected list holds app alone, so the listener's own addition is not reported to it.
        center.addCallbackToSystemChannel(listener);
        NameOnly app = new NameOnly();
        center.setCallback(app);

        assertEquals(List.<Callback>of(app), listener.added);
    }

    @Test
    public void bufferedCallReachesACallbackRegisteredLater() {
        // The buffer is registered before the first call; a call made with no callback is held,
        // then replayed to late ahead of later calls.
        center.registerInMemoryCallbackBufferHandler(NameCallback.class);
        center.getCallback(NameCallback.class).onName("early");

        NameOnly late = new NameOnly();
        center.setCallback(late);
        center.getCallback(NameCallback.class).onName("now");

        assertEquals(List.of("name:early", "name:now"), late.calls);
    }

    @Test
    public void bufferedCallWithAPrimitiveArgumentReachesACallbackRegisteredLater() {
        // A primitive argument must survive the buffering and reach onScore(int) as 7.
        center.registerInMemoryCallbackBufferHandler(ScoreCallback.class);
        center.getCallback(ScoreCallback.class).onScore(7);

        Scores late = new Scores();
        center.setCallback(late);

        assertEquals(List.of(7), late.scores);
    }

    @Test
    public void bufferedCallThatItsCallbackFailsIsKeptForTheNextOne() {
        center.registerInMemoryCallbackBufferHandler(NameCallback.class);
        center.getCallback(NameCallback.class).onName("early");

        // FailingName throws on the replay; next must still get the call, so a failed replay is
        // kept rather than dropped.
        center.setCallback(new FailingName());
        NameOnly next = new NameOnly();
        center.setCallback(next);

        assertEquals(List.of("name:early"), next.calls);
    }

    @Test
    public void weakProxyOfACollectedCallbackHashesAndTakesCallsQuietly() throws Exception {
        // Only a weak reference holds the NameOnly, so the loop runs gc up to 50 times, 20 ms
        // apart, until the reference clears; the cast works because the proxy also implements
        // CallbackReference.
        NameCallback proxy = new WeakCallbackReference<NameCallback>(new NameOnly()).createReferenceProxy(getClass().getClassLoader());
        for (int i = 0; i < 50 && ((CallbackReference<?>) proxy).getUnderLyingCallback() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(((CallbackReference<?>) proxy).getUnderLyingCallback());

        // A proxy with no target must still hash and equal itself so HashSet finds it, and a call
        // to it must not throw.
        assertTrue(new HashSet<Callback>(List.of(proxy)).contains(proxy));
        proxy.onName("late");
    }

    @Test
    public void referenceProxyPassesOnTheCallbacksOwnException() {
        // A strong reference keeps FailingName alive; the proxy must let its IllegalStateException
        // through, not a different exception type.
        NameCallback proxy = new StrongCallbackReference<NameCallback>(new FailingName()).createReferenceProxy(getClass().getClassLoader());

        assertThrows(IllegalStateException.class, () -> proxy.onName("a"));
    }
}
