/*
 * Handles chat messages by giving them a type tag and routing received messages, send outcomes and
 * query results to the chat callback methods. Messages come from createMessage, which combines the
 * data's JSON, the source and target addresses and the acknowledgment factory that the constructor
 * built from the paired ChatAcknowledgmentHandler and the messaging store. Since getTable is not
 * overridden, the inherited repopulation step skips its table work.
 */
package galnofen.android.messaging.impl.handlers;

import java.util.ArrayList;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.ChatAcknowledgment;
import galnofen.android.messaging.ChatMessage;
import galnofen.android.messaging.FindChatMessagesCallback;
import galnofen.android.messaging.ReceiveChatMessageCallback;
import galnofen.android.messaging.SendChatMessageCallback;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

public class ChatMessageHandler
		extends
		BaseMessageHandler<ChatMessage, ChatAcknowledgment, ReceiveChatMessageCallback, SendChatMessageCallback, FindChatMessagesCallback> {
	@SuppressWarnings("unused")
	private static final Logger LOGGER = Logger
			.getLogger(ChatMessageHandler.class);
	
	public ChatMessageHandler(MessagingContext messagingContext,
			CallbackCenter callbackCenter, ChatAcknowledgmentHandler acknowledgmentHandler) {
		// The factory is created here once and shared by every chat message this handler builds;
		// messagingContext must be non-null because getMessagingStore is called on it.
		super(messagingContext, callbackCenter,
				ReceiveChatMessageCallback.class,
				SendChatMessageCallback.class, new AcknowledgmentFactory<ChatMessage, ChatAcknowledgment>(acknowledgmentHandler, messagingContext.getMessagingStore()));
	}
	
	@Override
	public String getType() {
		return "i";
	}
	
	@Override
	public void handleReceive(ChatMessage message,
			ReceiveChatMessageCallback callback) throws Exception {
		callback.onReceiveChatMessage(message);
	}
	
	@Override
	public ChatMessage createMessage(MessagingData messagingData,
			SourceAddress source, TargetAddress target) throws Exception {
		// Each created message gets the same factory instance, so acknowledgments it produces go
		// through the paired chat acknowledgment handler.
		return new ChatMessage(messagingData.toJson(), source, target, this.acknowledgmentFactory);
	}
	
	@Override
	public void handleQuery(ArrayList<ChatMessage> messages,
			CallbackContext callbackContext, GalnofenException galnofenException,
			FindChatMessagesCallback callback) throws Exception {
		// The list, context and error are forwarded as received, so a caller may see partial
		// results alongside an error.
		callback.onFindChatMessages(messages, callbackContext,
				galnofenException);
	}
	
	@Override
	public void handleSend(ChatMessage message, ChatMessage outboxMessage,
			CallbackContext callbackContext,
			GalnofenException galnofenException,
			SendChatMessageCallback chatMessageCallback) {
		// No checks happen here; the callback gets the message and its outbox copy as the caller
		// passed them.
		chatMessageCallback.onSendChatMessage(message, outboxMessage,
				callbackContext, galnofenException);		
	}
	
}
