/*
 * Contract that each acknowledgment kind implements: a string tag, delivery of send outcomes and
 * received acknowledgments to typed callbacks, building an acknowledgment from messaging data plus
 * the message it refers to, and access to the receive and send callback classes.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.Acknowledgment;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.ReceiveMessagingCallback;
import galnofen.android.messaging.impl.SendMessagingCallback;

public interface AcknowledgmentHandler<ACK extends Acknowledgment, M extends Message, RC extends ReceiveMessagingCallback, SC extends SendMessagingCallback>  {
	
	String getType();
	
	void handleSend(ACK acknowledgment, ACK outboxAcknowledgment,
			CallbackContext callbackContext,
			GalnofenException galnofenException, SC callback);
	
	void handleReceive(ACK acknowledgment, RC callback) throws Exception;
	
	/**
	 * In the handlers shown, the result wraps the data's JSON and keeps the referenced message.
	 */
	ACK createAcknowledgment(MessagingData messagingData, M referencedMessage)
			throws Exception;
	
	Class<RC> getReceiveCallbackClass();
	
	RC getReceiveCallback(RC callback);
	
	Class<SC> getSendCallbackClass();
	
	SC getSendCallback(SC callback);
}
