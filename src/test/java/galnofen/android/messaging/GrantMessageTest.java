/*
 * Sends a virtual-item bundle of type "c" with one "no_ads" product to the install and syncs; the
 * recorder's reaction acknowledges it on receipt. The test then reads the acknowledgment
 * callback's arguments and the acknowledgment stored on the server. Finally it stops the host and
 * expects both a new acknowledgment and a bundle sent onward to report failure, each matched by
 * the outbox copy its execute returned.
 */
package galnofen.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galnofen.android.Callbacks;
import galnofen.android.virtualitem.VirtualItemAndQuantity;
import galnofen.android.virtualitem.VirtualItemType;

/**
 * The application's entitlement path: it acknowledges every virtual-item-bundle message and grants the
 * items once the acknowledgment is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class GrantMessageTest extends MessagingTest {

    @Test
    public void grantIsAcknowledgedWithItsItems() throws Exception {
        // Acknowledging inside the receive callback means that the only acknowledgment awaited
        // below is one this reaction started.
        Recorder recorder = new Recorder(new Recorder.Reaction() {
            @Override
            public void on(String method, Object[] args) {
                if (method.equals("onReceiveVirtualItemBundleMessage")) {
                    ((VirtualItemBundleMessage) args[0]).sendAcknowledgment().execute();
                }
            }
        }, ReceiveVirtualItemBundleMessageCallback.class, SendVirtualItemBundleAcknowledgmentCallback.class,
                SendVirtualItemBundleMessageCallback.class);
        Callbacks.set(recorder.callback);
        // The returned JSON carries the id the server gave the grant, compared below with the
        // acknowledged message and the stored relId.
        JSONObject grant = server.sendToInstall(installId, "c", new JSONObject()
                .put("products", new JSONArray().put(new JSONObject().put("productId", "no_ads").put("qty", 1))));

        sync();
        await(recorder, "onSendVirtualItemBundleAcknowledgment", 1);

        // The fourth argument, the error, is null on success; the first is the acknowledgment that
        // was sent.
        Object[] sent = recorder.calls("onSendVirtualItemBundleAcknowledgment").get(0);
        assertNull(sent[3]);
        VirtualItemBundleAcknowledgment ack = (VirtualItemBundleAcknowledgment) sent[0];
        assertEquals(grant.getString("id"), ack.getMessage().getMessageId());
        VirtualItemAndQuantity item = ack.getMessage().getVirtualItemBundle().getVirtualItemAndQuantities().get(0);
        assertEquals("no_ads", item.getVirtualItem().getVirtualItemId());
        assertEquals(VirtualItemType.NonConsumable, item.getVirtualItem().getType());
        // The server links the acknowledgment to the grant through relId.
        assertEquals(grant.getString("id"), server.getAcknowledgments().get(0).getString("relId"));

        // a failed connection: the acknowledgment and a bundle sent on report the error with their outbox copies
        host.stop();
        awaitFailure(recorder, "onSendVirtualItemBundleAcknowledgment", ack.getMessage().sendAcknowledgment().execute());
        awaitFailure(recorder, "onSendVirtualItemBundleMessage", VirtualItemBundleMessages.send(
                new InstallationTarget("other"), ack.getMessage().getVirtualItemBundle()).execute());
    }
}
