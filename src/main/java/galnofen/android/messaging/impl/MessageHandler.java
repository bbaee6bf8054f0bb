/*
 * Contract for the handler of one message type, tying the message class to its receive, send and
 * query callback types. Implementations report their type string and callback classes, and build
 * messages from stored data plus source and target addresses. They also deliver received messages,
 * send outcomes and query results to the matching callback.
 */
package galnofen.android.messaging.impl;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;

/**
 * Handles the messages of one type: builds them and hands them to their callbacks.
 */
public interface MessageHandler<M extends Message, RC extends ReceiveMessagingCallback, SC extends SendMessagingCallback, QC extends Callback> {

    String getType();

    Class<RC> getReceiveCallbackClass();

    RC getReceiveCallback(RC callback);

    Class<SC> getSendCallbackClass();

    SC getSendCallback(SC callback);

    M createMessage(MessagingData messagingData, SourceAddress source, TargetAddress target) throws Exception;

    void handleReceive(M message, RC callback) throws Exception;

    /**
     * Gets both the message and its outbox copy, together with the send's context and exception.
     */
    void handleSend(M message, M outboxMessage, CallbackContext callbackContext, GalnofenException exception, SC callback);

    void handleQuery(ArrayList<M> messages, CallbackContext callbackContext, GalnofenException exception, QC callback) throws Exception;

    void handleHistory(MessagingData messagingData) throws Exception;

    void repopulateData();

}
