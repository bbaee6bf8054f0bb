/*
 * Handles custom messages by giving them a type tag and passing received messages, send outcomes
 * and query results to the custom callback methods. createMessage builds a CustomMessage from the
 * data's JSON, the source and target, and the acknowledgment factory that the constructor made
 * from the paired CustomAcknowledgmentHandler and the messaging store. Because getTable is not
 * overridden, repopulateData inherited from BaseMessageHandler does no table work for this type.
 */
package galnofen.android.messaging.impl.handlers;

import java.util.ArrayList;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.CustomAcknowledgment;
import galnofen.android.messaging.CustomMessage;
import galnofen.android.messaging.FindCustomMessagesCallback;
import galnofen.android.messaging.ReceiveCustomMessageCallback;
import galnofen.android.messaging.SendCustomMessageCallback;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

public class CustomMessageHandler
		extends
		BaseMessageHandler<CustomMessage, CustomAcknowledgment, ReceiveCustomMessageCallback, SendCustomMessageCallback, FindCustomMessagesCallback> {
	@SuppressWarnings("unused")
	private static final Logger LOGGER = Logger.getLogger(CustomMessageHandler.class);
	
	public CustomMessageHandler(MessagingContext messagingContext,
			CallbackCenter callbackCenter, CustomAcknowledgmentHandler acknowledgmentHandler) {
		// The factory is built once per handler from the paired acknowledgment handler and the
		// context's messaging store; a null context fails here because getMessagingStore is called
		// on it.
		super(messagingContext, callbackCenter,
				ReceiveCustomMessageCallback.class,
				SendCustomMessageCallback.class, new AcknowledgmentFactory<CustomMessage, CustomAcknowledgment>(acknowledgmentHandler, messagingContext.getMessagingStore()));
	}
	
	@Override
	public String getType() {
		return "u";
	}
	
	@Override
	public void handleReceive(CustomMessage message,
			ReceiveCustomMessageCallback receiveCallback) throws Exception {
		// The callback receives the message as given; exceptions it throws propagate, as the
		// throws clause allows.
		receiveCallback.onReceiveCustomMessage(message);
	}
	
	@Override
	public CustomMessage createMessage(MessagingData messagingData,
			SourceAddress source, TargetAddress target) throws Exception {
		// The inherited factory instance is shared by each custom message built here, so their
		// acknowledgments go through the paired custom acknowledgment handler.
		return new CustomMessage(messagingData.toJson(), source, target, this.acknowledgmentFactory);
	}
	
	@Override
	public void handleQuery(ArrayList<CustomMessage> customMessages,
			CallbackContext callbackContext, GalnofenException galnofenException,
			FindCustomMessagesCallback callback) throws Exception {
		// The list, context and error are forwarded together as received, so results and an error
		// can arrive in the same call.
		callback.onFindCustomMessages(customMessages, callbackContext, galnofenException);
	}
	
	@Override
	public void handleSend(CustomMessage message, CustomMessage outboxMessage,
			CallbackContext callbackContext,
			GalnofenException galnofenException,
			SendCustomMessageCallback customMessageCallback){
		// The message and its outbox copy are passed through untouched.
		customMessageCallback.onSendCustomMessage(message, outboxMessage, callbackContext, galnofenException);
	}
	
}
