/*
 * Checks channel lookup, subscription and channel addressing against the backend server. A single
 * Recorder proxy implements the channel, alert and chat callbacks, is registered globally through
 * Callbacks.set and is also passed to each command through setCallback. Every asynchronous result
 * is awaited by counting the recorded calls of one callback method. The counts passed to await and
 * findChannels are cumulative over the whole test, so the steps must keep their order.
 */
package galnofen.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galnofen.android.Callbacks;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest extends MessagingTest {

    @Test
    public void channelsAreFoundSubscribedAndAddressed() throws Exception {
        // The reaction acknowledges each alert as it arrives, so the number of
        // onSendAlertAcknowledgment calls equals the number of alerts the app accepted.
        Recorder recorder = new Recorder(new Recorder.Reaction() {
            @Override
            public void on(String method, Object[] args) {
                if (method.equals("onReceiveAlertMessage")) {
                    ((AlertMessage) args[0]).sendAcknowledgment().execute();
                }
            }
        }, FindChannelsCallback.class, SubscribeChannelCallback.class, UnsubscribeChannelCallback.class,
                ReceiveAlertMessageCallback.class, SendAlertAcknowledgmentCallback.class, SendChatMessageCallback.class);
        // The global registration is what delivers received alerts to the recorder; the commands
        // below get it explicitly as well.
        Callbacks.set(recorder.callback);
        // The subscription is made on the server side, so the first find already returns one
        // channel.
        server.subscribe(installId, "lobby");

        Channel lobby = findChannels(recorder, 1).get(0);
        lobby.unsubscribe().setCallback((UnsubscribeChannelCallback) recorder.callback).execute();
        // findChannels takes the running total of finds, so 2 means the second onFindChannels
        // call, whose list is empty after the unsubscribe.
        await(recorder, "onUnsubscribeChannel", 1);
        assertEquals(0, findChannels(recorder, 2).size());
        lobby.subscribe().setCallback((SubscribeChannelCallback) recorder.callback).execute();
        await(recorder, "onSubscribeChannel", 1);
        // The second argument of the first onSubscribeChannel call is null on success; after the
        // secret is changed, the same position carries an error.
        assertNull(recorder.calls("onSubscribeChannel").get(0)[1]);
        assertEquals("lobby", findChannels(recorder, 3).get(0).getChannelId());

        // to a channel, from a channel (the known one and one fetched from the server), not from an unknown one
        ChatMessages.send(new ChannelTarget(lobby), "hello").execute();
        await(recorder, "onSendChatMessage", 1);
        // The chat's stored target on the server carries the channel id, showing the ChannelTarget
        // was serialized with it.
        assertEquals("lobby", server.getMessages().get(0).getJSONObject("tgt").getString("channelId"));
        server.subscribe(installId, "news");
        server.sendToChannel("lobby", "t", text("to the lobby"));
        server.sendToChannel("news", "t", text("news"));
        // The pushed message targets "ghost", a channel this install never subscribed to; the
        // two-alert assertion below requires it to be kept from the callback.
        server.pushResult(installId, "readMessages", new JSONObject().put("messages", new JSONArray()
                .put(new JSONObject().put("id", "ghost-1").put("ty", "t").put("body", text("boo"))
                        .put("tgt", new JSONObject().put("ty", "c").put("channelId", "ghost")))));
        sync();
        // Two acknowledgments means both the lobby alert and the news alert reached the reaction.
        await(recorder, "onSendAlertAcknowledgment", 2);
        List<String> channels = new ArrayList<String>();
        for (AlertMessage alert : recorder.<AlertMessage>firsts("onReceiveAlertMessage")) {
            channels.add(((ChannelTarget) alert.getTarget()).getChannel().getChannelId());
        }
        assertEquals(2, channels.size());
        assertEquals(true, channels.contains("lobby") && channels.contains("news"));
        // The acknowledgment's source type "m" and target type "c" show it was sent from this
        // install to the channel.
        JSONObject ack = server.getAcknowledgments().get(0);
        assertEquals("m", ack.getJSONObject("src").getString("ty"));
        assertEquals("c", ack.getJSONObject("tgt").getString("ty"));

        // A wrong app secret makes the server refuse the next subscribe, so the second
        // onSubscribeChannel call carries an error.
        server.setAppSecret("wrong");
        lobby.subscribe().setCallback((SubscribeChannelCallback) recorder.callback).execute();
        await(recorder, "onSubscribeChannel", 2);
        assertNotNull(recorder.calls("onSubscribeChannel").get(1)[1]);

        // the app is refused now: the commands answer with the error before any call
        Channels.find().setCallback((FindChannelsCallback) recorder.callback).execute();
        lobby.subscribe().setCallback((SubscribeChannelCallback) recorder.callback).execute();
        lobby.unsubscribe().setCallback((UnsubscribeChannelCallback) recorder.callback).execute();
        // Three finds happened before, so the fourth call (index 3) is this one, and its third
        // argument holds the error.
        await(recorder, "onFindChannels", 4);
        assertNotNull(recorder.calls("onFindChannels").get(3)[2]);
        await(recorder, "onSubscribeChannel", 3);
        assertNotNull(recorder.calls("onSubscribeChannel").get(2)[1]);
        await(recorder, "onUnsubscribeChannel", 2);
        assertNotNull(recorder.calls("onUnsubscribeChannel").get(1)[1]);
    }

    /**
     * Runs a find and returns the first argument of the count-th onFindChannels call; count must
     * be the total number of finds so far, or an earlier result comes back. For the third find,
     * count is 3 and the list at index 2 is returned.
     */
    private List<Channel> findChannels(Recorder recorder, int count) throws Exception {
        Channels.find().setCallback((FindChannelsCallback) recorder.callback).execute();
        await(recorder, "onFindChannels", count);
        return recorder.<ArrayList<Channel>>firsts("onFindChannels").get(count - 1);
    }
}
