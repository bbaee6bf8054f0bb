/*
 * Round-trips every sendable message type. The server sends six types to the install, and the
 * recorder's reaction answers each on receipt with an acknowledgment of its own kind. The test
 * checks these acknowledgments on the server, then sends each type from the app to install "other"
 * and checks the copies stored there. It ends with the errors for a missing target and for a
 * refused app secret, first reported with outbox copies and then before any call. The counts it
 * awaits are cumulative over the test, so the steps keep their order.
 */
package galnofen.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galnofen.android.Callbacks;

@RunWith(RobolectricTestRunner.class)
public class SendMessagesTest extends MessagingTest {

    /**
     * The receive and send callbacks the recorder implements; SENT and ACKNOWLEDGED name the
     * send-side methods awaited below.
     */
    private static final Class<?>[] CALLBACKS = {ReceiveChatMessageCallback.class, ReceiveAlertMessageCallback.class,
            ReceiveCustomMessageCallback.class, ReceiveCustomRequestMessageCallback.class,
            ReceiveCustomResponseMessageCallback.class, ReceiveVirtualItemBundleMessageCallback.class,
            SendChatMessageCallback.class, SendAlertMessageCallback.class, SendCustomMessageCallback.class,
            SendCustomRequestMessageCallback.class, SendCustomResponseMessageCallback.class,
            SendVirtualItemBundleMessageCallback.class, SendChatAcknowledgmentCallback.class,
            SendAlertAcknowledgmentCallback.class, SendCustomAcknowledgmentCallback.class,
            SendCustomRequestAcknowledgmentCallback.class, SendCustomResponseAcknowledgmentCallback.class,
            SendVirtualItemBundleAcknowledgmentCallback.class};

    private static final String[] SENT = {"onSendChatMessage", "onSendAlertMessage", "onSendCustomMessage",
            "onSendCustomRequestMessage", "onSendCustomResponseMessage", "onSendVirtualItemBundleMessage"};

    private static final String[] ACKNOWLEDGED = {"onSendChatAcknowledgment", "onSendAlertAcknowledgment",
            "onSendCustomAcknowledgment", "onSendCustomRequestAcknowledgment", "onSendCustomResponseAcknowledgment",
            "onSendVirtualItemBundleAcknowledgment"};

    @Test
    public void eachTypeIsAcknowledgedAndSentToAnInstall() throws Exception {
        Recorder recorder = new Recorder(new Recorder.Reaction() {
            @Override
            public void on(String method, Object[] args) throws Exception {
                // The reaction picks the acknowledgment by the type of the first argument. For
                // requests, responses and bundles, the onReceive prefix keeps it to received
                // messages and not the same types passed to their send callbacks.
                if (args[0] instanceof ChatMessage) {
                    ((ChatMessage) args[0]).sendAcknowledgment().execute();
                } else if (args[0] instanceof AlertMessage) {
                    ((AlertMessage) args[0]).sendAcknowledgment().setCargo(new JSONObject().put("mood", "sunny").put("page", 88)).execute();
                } else if (args[0] instanceof CustomMessage) {
                    ((CustomMessage) args[0]).sendAcknowledgment(Acknowledgment.AcknowledgmentType.Accept).execute();
                } else if (args[0] instanceof CustomRequestMessage && method.startsWith("onReceive")) {
                    ((CustomRequestMessage) args[0]).sendAcknowledgment(Acknowledgment.AcknowledgmentType.Decline).execute();
                } else if (args[0] instanceof CustomResponseMessage && method.startsWith("onReceive")) {
                    ((CustomResponseMessage) args[0]).sendAcknowledgment(Acknowledgment.AcknowledgmentType.Read).execute();
                } else if (args[0] instanceof VirtualItemBundleMessage && method.startsWith("onReceive")) {
                    ((VirtualItemBundleMessage) args[0]).sendAcknowledgment().execute();
                }
            }
        }, CALLBACKS);
        Callbacks.set(recorder.callback);
        // Six types, each answered by one reaction branch, give exactly six acknowledgments.
        String[] types = {"i", "t", "u", "rqu", "rpu", "c"};
        for (String type : types) {
            server.sendToInstall(installId, type, text(type).put("products", new JSONArray()
                    .put(new JSONObject().put("productId", "no_ads").put("qty", 1))));
        }
        sync();
        for (String acknowledged : ACKNOWLEDGED) {
            await(recorder, acknowledged, 1);
        }
        assertEquals("accept", recorder.<CustomAcknowledgment>firsts("onSendCustomAcknowledgment").get(0).getAcknowledgmentType());
        assertEquals("decline", recorder.<CustomRequestAcknowledgment>firsts("onSendCustomRequestAcknowledgment").get(0).getAcknowledgmentType());
        List<JSONObject> acks = server.getAcknowledgments();
        assertEquals(6, acks.size());
        // Each acknowledgment's type is "a:" plus its related message's type; for a chat "i" that
        // is "a:i".
        for (JSONObject ack : acks) {
            assertEquals(ack.getString("ty"), "a:" + stored(ack.getString("relId")).getString("ty"));
        }
        AlertAcknowledgment alertAck = recorder.<AlertAcknowledgment>firsts("onSendAlertAcknowledgment").get(0);
        assertEquals(88, alertAck.getCargo().getInt("page"));
        // The server keeps the cargo under body.cargo of the stored acknowledgment.
        assertEquals("sunny", stored(alertAck.getAcknowledgmentId()).getJSONObject("body").getJSONObject("cargo").getString("mood"));

        InstallationTarget other = new InstallationTarget("other");
        ChatMessages.send(other, "chat").execute();
        AlertMessages.send(other, "alert").execute();
        CustomMessages.send(other, text("custom")).execute();
        // The auto-response types are stored on the server as the genRes array, checked below.
        CustomRequestMessages.send(other, text("request")).setAutoGenerateResponseMessageForAcknowledgmentTypes("accept").execute();
        CustomResponseMessages.send(other, text("response")).execute();
        // The received grant's bundle is reused, so the sent bundle carries "no_ads".
        VirtualItemBundleMessage grant = recorder.<VirtualItemBundleMessage>firsts("onReceiveVirtualItemBundleMessage").get(0);
        VirtualItemBundleMessages.send(other, grant.getVirtualItemBundle()).execute();
        // For each send callback, the fourth argument (error) is null and the second (outbox copy)
        // is set. The first is the sent message, whose stored copy must come from this install
        // ("m") and target "other".
        for (String sent : SENT) {
            await(recorder, sent, 1);
            Object[] args = recorder.calls(sent).get(0);
            assertNull(args[3]);
            assertNotNull(args[1]);
            JSONObject stored = stored(((Message) args[0]).getMessageId());
            assertEquals("m", stored.getJSONObject("src").getString("ty"));
            assertEquals("other", stored.getJSONObject("tgt").getString("installId"));
        }
        CustomRequestMessage request = recorder.<CustomRequestMessage>firsts("onSendCustomRequestMessage").get(0);
        assertEquals("accept", stored(request.getMessageId()).getJSONArray("genRes").getString(0));
        VirtualItemBundleMessage bundle = recorder.<VirtualItemBundleMessage>firsts("onSendVirtualItemBundleMessage").get(0);
        assertEquals("no_ads", bundle.getVirtualItemBundle().getVirtualItemAndQuantities().get(0).getVirtualItem().getVirtualItemId());

        // no target: the send callback gets the error
        int sends = recorder.calls("onSendChatMessage").size();
        // Without a target, execute returns null, but the send callback still receives the error
        // in its fourth argument.
        assertNull(ChatMessages.send(null, "Anyone?").execute());
        await(recorder, "onSendChatMessage", sends + 1);
        assertNotNull(recorder.calls("onSendChatMessage").get(sends)[3]);

        // refused: the send and the acknowledgment report the error with their outbox copies
        server.setAppSecret("wrong");
        // Both executes return outbox copies; awaitFailure finds the matching failed call by them.
        ChatMessage chat = ChatMessages.send(other, "Are you still there?").execute();
        AlertAcknowledgment refusedAck = recorder.<AlertMessage>firsts("onReceiveAlertMessage").get(0).sendAcknowledgment().execute();
        awaitFailure(recorder, "onSendChatMessage", chat);
        awaitFailure(recorder, "onSendAlertAcknowledgment", refusedAck);

        // refused before any call now: the acknowledgment's callback gets the error
        int alertAcks = recorder.calls("onSendAlertAcknowledgment").size();
        // Now the acknowledgment is refused before any call: execute returns null and only the
        // callback reports the error.
        assertNull(recorder.<AlertMessage>firsts("onReceiveAlertMessage").get(0).sendAcknowledgment().execute());
        await(recorder, "onSendAlertAcknowledgment", alertAcks + 1);
        assertNotNull(recorder.calls("onSendAlertAcknowledgment").get(alertAcks)[3]);
    }

    /**
     * Searches the server's messages and then its acknowledgments for the id; when none matches,
     * it throws an AssertionError naming the id, so the test fails there.
     */
    private JSONObject stored(String id) throws Exception {
        List<JSONObject> mail = server.getMessages();
        mail.addAll(server.getAcknowledgments());
        for (JSONObject message : mail) {
            if (message.getString("id").equals(id)) {
                return message;
            }
        }
        throw new AssertionError("no message " + id);
    }
}
