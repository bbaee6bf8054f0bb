/*
 * Handles chat acknowledgments by giving them a type tag, sending send outcomes and received
 * acknowledgments to the chat-specific callback methods, and creating a ChatAcknowledgment from
 * messaging data's JSON together with the chat message it refers to. The base constructor receives
 * both callback classes, fixing which callback types this handler serves.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.ChatAcknowledgment;
import galnofen.android.messaging.ChatMessage;
import galnofen.android.messaging.ReceiveChatAcknowledgmentCallback;
import galnofen.android.messaging.SendChatAcknowledgmentCallback;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;

public class ChatAcknowledgmentHandler
		extends
		BaseAcknowledgmentHandler<ChatAcknowledgment, ChatMessage, ReceiveChatAcknowledgmentCallback, SendChatAcknowledgmentCallback> {
	
	public ChatAcknowledgmentHandler(MessagingContext messagingContext,
			CallbackCenter callbackCenter) {
		super(messagingContext, callbackCenter,
				ReceiveChatAcknowledgmentCallback.class,
				SendChatAcknowledgmentCallback.class);
	}
	
	@Override
	public String getType() {
		// Differs from ChatMessageHandler's "i" only by the "a:" prefix.
		return "a:i";
	}
	
	@Override
	public void handleSend(ChatAcknowledgment chatAcknowledgment,
			ChatAcknowledgment outboxAcknowledgment,
			CallbackContext callbackContext,
			GalnofenException galnofenException,
			SendChatAcknowledgmentCallback callback) {
		// Passes the acknowledgment, its outbox copy, the context and any error through unchanged;
		// errors are delivered as an argument, not thrown.
		callback.onSendChatAcknowledgment(chatAcknowledgment,
				outboxAcknowledgment, callbackContext, galnofenException);
	}
	
	@Override
	public void handleReceive(ChatAcknowledgment chatAcknowledgment,
			ReceiveChatAcknowledgmentCallback callback) throws Exception {
		callback.onReceiveChatAcknowledgment(chatAcknowledgment);
	}
	
	@Override
	public ChatAcknowledgment createAcknowledgment(MessagingData messagingData,
			ChatMessage referencedMessage) throws Exception {
		// Exceptions from toJson or the constructor propagate, as the throws clause allows; the
		// referenced chat message is stored with the acknowledgment.
		return new ChatAcknowledgment(messagingData.toJson(), referencedMessage);
	}
	
}
