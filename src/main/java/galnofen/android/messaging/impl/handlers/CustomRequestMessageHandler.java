/*
 * Handles custom request messages by giving them a type tag and routing received requests, send
 * outcomes and query results to the matching callback methods. createMessage turns the data's
 * JSON, the source and target addresses, and the acknowledgment factory into a
 * CustomRequestMessage. The constructor creates that factory from the paired
 * CustomRequestAcknowledgmentHandler and the messaging store, so acknowledgments of requests built
 * here go through that handler. Since getTable is not overridden, the inherited repopulation skips
 * its table work.
 */
package galnofen.android.messaging.impl.handlers;

import java.util.ArrayList;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.CustomRequestAcknowledgment;
import galnofen.android.messaging.CustomRequestMessage;
import galnofen.android.messaging.FindCustomRequestMessagesCallback;
import galnofen.android.messaging.ReceiveCustomRequestMessageCallback;
import galnofen.android.messaging.SendCustomRequestMessageCallback;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

public class CustomRequestMessageHandler
		extends
		BaseMessageHandler<CustomRequestMessage, CustomRequestAcknowledgment, ReceiveCustomRequestMessageCallback, SendCustomRequestMessageCallback, FindCustomRequestMessagesCallback> {
	@SuppressWarnings("unused")
	private static final Logger LOGGER = Logger
			.getLogger(CustomRequestMessageHandler.class);
	
	public CustomRequestMessageHandler(MessagingContext messagingContext,
			CallbackCenter callbackCenter, CustomRequestAcknowledgmentHandler acknowledgmentHandler) {
		// The factory is made once per handler and shared by every request it builds; a null
		// messagingContext fails here because getMessagingStore is called on it.
		super(messagingContext, callbackCenter,
				ReceiveCustomRequestMessageCallback.class,
				SendCustomRequestMessageCallback.class, new AcknowledgmentFactory<CustomRequestMessage, CustomRequestAcknowledgment>(acknowledgmentHandler, messagingContext.getMessagingStore()));
	}
	
	@Override
	public String getType() {
		return "rqu";
	}
	
	@Override
	public void handleReceive(CustomRequestMessage message,
			ReceiveCustomRequestMessageCallback callback) throws Exception {
		// The request is handed to the callback as is; any exception the callback throws
		// propagates.
		callback.onReceiveCustomRequestMessage(message);
	}
	
	@Override
	public CustomRequestMessage createMessage(MessagingData messagingData,
			SourceAddress source, TargetAddress target) throws Exception {
		// Each request built here receives the same inherited factory instance, together with the
		// source and target exactly as passed in.
		return new CustomRequestMessage(messagingData.toJson(), source, target, this.acknowledgmentFactory);
	}
	
	@Override
	public void handleQuery(ArrayList<CustomRequestMessage> customRequestMessages,
			CallbackContext callbackContext, GalnofenException galnofenException,
			FindCustomRequestMessagesCallback callback) throws Exception {
		// The list, context and error are passed through as received, so results and an error may
		// arrive together.
		callback.onFindCustomRequestMessages(customRequestMessages,
				callbackContext, galnofenException);
	}
	
	@Override
	public void handleSend(CustomRequestMessage message,
			CustomRequestMessage outboxMessage, CallbackContext callbackContext,
			GalnofenException galnofenException,
			SendCustomRequestMessageCallback customRequestMessageCallback) {
		// The sent request and its outbox copy reach the callback without checks, and errors
		// arrive only as the exception argument.
		customRequestMessageCallback.onSendCustomRequestMessage(message, outboxMessage,
				callbackContext, galnofenException);
	}
}
