/*
 * Handles alert messages by giving them a type tag and routing received messages, send outcomes
 * and query results to the alert callback methods. createMessage builds an AlertMessage from the
 * data's JSON and the two addresses, handing it the acknowledgment factory that the constructor
 * made from the paired AlertAcknowledgmentHandler and the messaging store. Table repopulation
 * comes from BaseMessageHandler, whose default does nothing because getTable is not overridden
 * here.
 */
package galnofen.android.messaging.impl.handlers;

import java.util.ArrayList;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.AlertAcknowledgment;
import galnofen.android.messaging.AlertMessage;
import galnofen.android.messaging.FindAlertMessagesCallback;
import galnofen.android.messaging.ReceiveAlertMessageCallback;
import galnofen.android.messaging.SendAlertMessageCallback;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

public class AlertMessageHandler extends
		BaseMessageHandler<AlertMessage, AlertAcknowledgment, ReceiveAlertMessageCallback, SendAlertMessageCallback, FindAlertMessagesCallback> {
	@SuppressWarnings("unused")
	private static final Logger LOGGER = Logger
			.getLogger(AlertMessageHandler.class);
	
	public AlertMessageHandler(MessagingContext messagingContext,
			CallbackCenter callbackCenter, AlertAcknowledgmentHandler acknowledgmentHandler) {
		// One factory is made per handler and later given to every message it builds;
		// getMessagingStore is called on messagingContext here, so a null context fails at
		// construction.
		super(messagingContext, callbackCenter, ReceiveAlertMessageCallback.class,
				SendAlertMessageCallback.class, new AcknowledgmentFactory<AlertMessage, AlertAcknowledgment>(acknowledgmentHandler, messagingContext.getMessagingStore()));
	}
	
	@Override
	public String getType() {
		return "t";
	}
	
	@Override
	public void handleReceive(AlertMessage message,
			ReceiveAlertMessageCallback callback) throws Exception {
		callback.onReceiveAlertMessage(message);
	}
	
	@Override
	public AlertMessage createMessage(MessagingData messagingData, SourceAddress source, TargetAddress target) throws Exception {
		// The same inherited factory instance goes to each created alert, along with the source
		// and target exactly as passed in.
		return new AlertMessage(messagingData.toJson(), source, target, acknowledgmentFactory);
	}

	@Override
	public void handleQuery(ArrayList<AlertMessage> messages,
			CallbackContext callbackContext, GalnofenException galnofenException,
			FindAlertMessagesCallback callback) throws Exception {
		// Passes the list as given, plus the context and any query error, so an empty list and an
		// error can arrive together.
		callback.onFindAlertMessages(messages, callbackContext, galnofenException);
	}

	@Override
	public void handleSend(AlertMessage message, AlertMessage outboxMessage,
			CallbackContext callbackContext,
			GalnofenException galnofenException,
			SendAlertMessageCallback alertMessageCallback) {
	    // The outbox copy is forwarded next to the sent message without any checks.
	    alertMessageCallback.onSendAlertMessage(message, outboxMessage, callbackContext, galnofenException);
    }
}
