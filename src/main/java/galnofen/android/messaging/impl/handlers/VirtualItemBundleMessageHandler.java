/*
 * Connects virtual item bundle messages to the generic message handling in BaseMessageHandler.
 * Unlike the other message handlers, building a message here resolves the listed products through
 * the VirtualItemModule into a VirtualItemBundle that is attached to the message. The constructor
 * pairs the acknowledgment handler with the messaging store in one AcknowledgmentFactory that
 * every built message receives. Send results, received messages and query results go unchanged to
 * one typed callback method each.
 */
package galnofen.android.messaging.impl.handlers;

import java.util.ArrayList;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.modules.VirtualItemModule;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.FindVirtualItemBundleMessagesCallback;
import galnofen.android.messaging.ReceiveVirtualItemBundleMessageCallback;
import galnofen.android.messaging.SendVirtualItemBundleMessageCallback;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.VirtualItemBundleAcknowledgment;
import galnofen.android.messaging.VirtualItemBundleMessage;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;
import galnofen.android.virtualitem.VirtualItem;
import galnofen.android.virtualitem.VirtualItemAndQuantity;
import galnofen.android.virtualitem.VirtualItemBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class VirtualItemBundleMessageHandler
    extends
    BaseMessageHandler<VirtualItemBundleMessage,
        VirtualItemBundleAcknowledgment,
        ReceiveVirtualItemBundleMessageCallback,
        SendVirtualItemBundleMessageCallback,
        FindVirtualItemBundleMessagesCallback> {

    private static final Logger LOGGER = Logger.getLogger(VirtualItemBundleMessageHandler.class);
    /**
     * May be null; createMessage checks for this and then builds no message.
     */
    private final VirtualItemModule virtualItemModule;

    /**
     * The argument order differs from the other message handlers: callbackCenter comes first and
     * messagingContext third, so callers must match this signature.
     */
    public VirtualItemBundleMessageHandler(CallbackCenter callbackCenter, VirtualItemModule virtualItemModule,MessagingContext messagingContext,
        VirtualItemBundleAcknowledgmentHandler acknowledgmentHandler) {
        super(messagingContext, callbackCenter,
                ReceiveVirtualItemBundleMessageCallback.class,
                SendVirtualItemBundleMessageCallback.class,
                new AcknowledgmentFactory<VirtualItemBundleMessage, VirtualItemBundleAcknowledgment>(acknowledgmentHandler, messagingContext.getMessagingStore()));
        // Stored after the base constructor runs, since Java requires the super call to come
        // first.
        this.virtualItemModule = virtualItemModule;
    }

    @Override
    public String getType() {
        // A constant tag for this message kind; it differs from the tags of the other handlers
        // shown here.
        return "c";
    }

    @Override
    public void handleSend(VirtualItemBundleMessage virtualItemBundleMessage,
        VirtualItemBundleMessage outboxMessage, CallbackContext callbackContext,
        GalnofenException exception,
        SendVirtualItemBundleMessageCallback virtualItemBundleMessageCallback) {
        // Forwards the message, its outbox copy, the context and any failure as received.
        virtualItemBundleMessageCallback.onSendVirtualItemBundleMessage(virtualItemBundleMessage, outboxMessage, callbackContext, exception);
    }

    @Override
    public void handleReceive(VirtualItemBundleMessage virtualItemBundleMessage,
        ReceiveVirtualItemBundleMessageCallback virtualItemBundleMessageCallback) throws Exception {
        virtualItemBundleMessageCallback.onReceiveVirtualItemBundleMessage(virtualItemBundleMessage);
    }

    @Override
    public VirtualItemBundleMessage createMessage(MessagingData messagingData,
        SourceAddress source, TargetAddress target) throws Exception {
        VirtualItemBundleMessage message;
        // Without the module, product ids cannot be resolved, so an error is logged and null is
        // returned in place of a message.
        if(virtualItemModule == null){
            LOGGER.e("Cannot handle VirtualItemBundleMessage, Product module not available.");
            message = null;
        } else {
            ArrayList<VirtualItemAndQuantity> bundle = new ArrayList<VirtualItemAndQuantity>();
            // The product list is read from the body's products entry; the loop condition below
            // allows a null array, which gives an empty bundle.
            JSONArray products = JsonHelper.traverse(messagingData.toJson(), "body" , "products").asJSONArray();
            for (int i=0; products != null && i<products.length();i++) {
                JSONObject json = products.optJSONObject(i);
                // Entries that are not JSON objects are skipped without a log entry.
                if(json!=null)
                {
                    String productId = json.optString("productId");
                    VirtualItem virtualItem = virtualItemModule.getProduct(productId);
                    // A product unknown to the module is logged as a warning and left out, so the
                    // bundle can be smaller than the list. For example, the list [{productId: A,
                    // qty: 2}, {productId: B}] with only A known yields one entry, A with quantity
                    // 2.
                    if(virtualItem == null){
                        LOGGER.w("virtualItem with id="+ productId + " not found in ProductModule");
                    }else {

                        // optInt returns 0 when qty is missing or not numeric, so such an entry is
                        // kept with quantity 0 rather than dropped.
                        bundle.add(new VirtualItemAndQuantity(virtualItem, json.optInt("qty")));
                    }
                }
            }
            // The message keeps the full raw JSON, including unresolved products, while the bundle
            // holds only the resolved items.
            message = new VirtualItemBundleMessage(messagingData.toJson(), source, target, acknowledgmentFactory,
                                                                         new VirtualItemBundle(bundle));
        }
        return message;
    }

    @Override
    public void handleQuery(ArrayList<VirtualItemBundleMessage> virtualItemBundleMessages,
        CallbackContext callbackContext, GalnofenException exception,
        FindVirtualItemBundleMessagesCallback callback) throws Exception {
        // The found list, context and exception are passed through unchanged to the find callback.
        callback.onFindVirtualItemBundleMessages(virtualItemBundleMessages,
                callbackContext,
                exception);
    }

}
