/*
 * Covers three ways incoming messages reach their receive callbacks: sync after the
 * purchase-completed event, results pushed by the server, and messages stored while no callback
 * was set and delivered once one is. Each phase runs in order on one recorder without a reaction,
 * so nothing is acknowledged, and later counts are cumulative: 51 and then 101 chats, and two
 * alerts.
 */
package galnofen.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galnofen.android.Callbacks;
import galnofen.android.impl.GalnofenInternal;

@RunWith(RobolectricTestRunner.class)
public class ReceiveMessagesTest extends MessagingTest {

    /**
     * The receive interfaces the recorder implements; status messages are included so the "n" type
     * below has a callback.
     */
    private static final Class<?>[] RECEIVE = {ReceiveChatMessageCallback.class, ReceiveAlertMessageCallback.class,
            ReceiveCustomMessageCallback.class, ReceiveCustomRequestMessageCallback.class,
            ReceiveCustomResponseMessageCallback.class, ReceiveStatusMessageCallback.class,
            ReceiveVirtualItemBundleMessageCallback.class, ReceiveChatAcknowledgmentCallback.class};

    @Test
    public void eachTypeArrivesBySyncAndByPushAndStoredOnesOnceTheirCallbackIsSet() throws Exception {
        // before any callback: an alert synced, a chat sent and its acknowledgment pushed
        final JSONObject early = server.sendToInstall(installId, "t", text("early"));
        // The alert is synced while no callback is set, so it can only be stored, not delivered.
        sync();
        ChatMessages.send(new InstallationTarget("other"), "hello").execute();
        // The server then holds the early alert and the sent chat, so index 1 is the chat.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return server.getMessages().size() == 2;
            }
        });
        final JSONObject sent = server.getMessages().get(1);
        // Both must be stored locally before the acknowledgment is pushed and the callback is set.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return find(Messages.find().setMessageIds(early.getString("id"), sent.getString("id"))).size() == 2;
            }
        });
        // Pushes a read acknowledgment of the sent chat from install "other"; its type "a:i" pairs
        // with the chat type "i".
        server.pushResult(installId, "readMessages", new JSONObject().put("acknowledgments", new JSONArray()
                .put(message("a:i", "ack-1", new JSONObject().put("ty", "i").put("installId", "other"))
                        .put("relId", sent.getString("id")).put("ackty", "read"))));
        // Waits until the stored chat has the acknowledgment attached, so it is held before the
        // callback exists.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return find(Messages.find().setMessageIds(sent.getString("id"))).get(0).getAcknowledgment() != null;
            }
        });

        // Setting the callbacks is what releases the stored alert and chat acknowledgment awaited
        // next.
        Recorder recorder = new Recorder(null, RECEIVE);
        Callbacks.set(recorder.callback);
        await(recorder, "onReceiveAlertMessage", 1);
        await(recorder, "onReceiveChatAcknowledgment", 1);
        assertEquals(early.getString("id"), recorder.<AlertMessage>firsts("onReceiveAlertMessage").get(0).getMessageId());
        ChatAcknowledgment ack = recorder.<ChatAcknowledgment>firsts("onReceiveChatAcknowledgment").get(0);
        assertEquals(sent.getString("id"), ack.getMessage().getMessageId());

        // by sync, over two pages: one of each type and fifty chats more
        String[] types = {"i", "t", "u", "rqu", "rpu", "n", "c"};
        for (String type : types) {
            // Every type gets a text body and a products array, so the bundle type "c" has an item
            // to parse.
            server.sendToInstall(installId, type, text(type).put("products", new JSONArray()
                    .put(new JSONObject().put("productId", "no_ads").put("qty", 1))));
        }
        // With the "i" above these make 51 chats, which the sync fetches over more than one page.
        for (int i = 0; i < 50; i++) {
            server.sendToInstall(installId, "i", text("chat " + i));
        }
        sync();
        // 51 chats: one from the typed loop and fifty from the second.
        await(recorder, "onReceiveChatMessage", 51);
        String[] callbacks = {"onReceiveAlertMessage", "onReceiveCustomMessage", "onReceiveCustomRequestMessage",
                "onReceiveCustomResponseMessage", "onReceiveStatusMessage", "onReceiveVirtualItemBundleMessage"};
        for (String callback : callbacks) {
            await(recorder, callback, 1);
        }
        assertEquals("u", recorder.<CustomMessage>firsts("onReceiveCustomMessage").get(0).getBody().getString("text"));
        // Two alerts: the early one and the "t" from the loop.
        assertEquals(2, recorder.calls("onReceiveAlertMessage").size());

        // by push: a grant in the older form and an expired chat, which is dropped
        server.pushResult(installId, "readMessages", new JSONObject().put("messages", new JSONArray()
                .put(new JSONObject().put("id", "pushed-1").put("ty", "nc").put("src", "store")
                        .put("body", new JSONObject().put("productId", "no_ads").put("qty", 2)))
                .put(message("i", "pushed-2", new JSONObject().put("ty", "s").put("systemId", "server"))
                        .put("expts", System.currentTimeMillis() - 1))));
        // The second bundle is pushed-1 in the older "nc" form with a plain string source; it
        // comes out as a SystemSource with quantity 2.
        await(recorder, "onReceiveVirtualItemBundleMessage", 2);
        VirtualItemBundleMessage pushed = recorder.<VirtualItemBundleMessage>firsts("onReceiveVirtualItemBundleMessage").get(1);
        assertEquals("pushed-1", pushed.getMessageId());
        assertEquals(2, pushed.getVirtualItemBundle().getVirtualItemAndQuantities().get(0).getQuantity());
        assertTrue(pushed.getSource() instanceof SystemSource);
        // Still 51: pushed-2 expired a millisecond before it was pushed and is not delivered.
        assertEquals(51, recorder.calls("onReceiveChatMessage").size());
        // The earlier acknowledgment is not delivered a second time.
        assertEquals(1, recorder.calls("onReceiveChatAcknowledgment").size());

        // stored while no chat callback is set, the first one unreadable: the rest reach the callback set again
        Callbacks.remove(ReceiveChatMessageCallback.class);
        // 51 chats stored while no chat callback is set.
        final List<JSONObject> chats = new ArrayList<JSONObject>();
        for (int i = 0; i < 51; i++) {
            chats.add(server.sendToInstall(installId, "i", text("stored " + i)));
        }
        sync();
        // Waits for the last chat to be stored locally, so all are present before one is
        // corrupted.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return find(Messages.find().setMessageIds(chats.get(50).getString("id"))).size() == 1;
            }
        });
        // Overwrites the stored body of the first chat with text that cannot be read as a message.
        GalnofenInternal.getInstance().getGalnofenServices().getStore().sql("UPDATE MessagingData SET msg = 'unreadable' WHERE id = ?;",
                new Object[] {chats.get(0).getString("id")});
        Callbacks.set(recorder.callback);
        // 101 is the 51 earlier chats plus the 50 readable stored ones; the unreadable one is
        // skipped without stopping the rest.
        await(recorder, "onReceiveChatMessage", 101);
    }

    /**
     * Builds a history message with the given type, id and source, created now and targeted to
     * this install; callers add fields such as relId or expts.
     */
    private JSONObject message(String type, String id, JSONObject src) throws Exception {
        return new JSONObject().put("id", id).put("ty", type).put("src", src).put("hist", true)
                .put("creats", System.currentTimeMillis())
                .put("tgt", new JSONObject().put("ty", "i").put("installId", installId));
    }
}
