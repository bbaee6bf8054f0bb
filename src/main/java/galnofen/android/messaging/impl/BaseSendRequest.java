/*
 * Holds one queued send: the builder, the callback context and any error to report, tagged with a
 * generated outbox id that is also written into the builder, so the outgoing data and the request
 * carry the same id.
 */
package galnofen.android.messaging.impl;

import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.util.UUIDGenerator;

import org.json.JSONException;

abstract class BaseSendRequest {

  private final String outboxId;
  private final AtomicBoolean processing; 
  private final MessagingDataBuilder messagingDataBuilder;
  private final CallbackContext callbackContext;
  private final GalnofenException exception;
  
  public BaseSendRequest(MessagingDataBuilder messagingDataBuilder, CallbackContext callbackContext, GalnofenException exception) throws JSONException {
    this.outboxId = "ob+" + UUIDGenerator.generateShortUUID();
	this.processing = new AtomicBoolean(false);
    this.messagingDataBuilder = messagingDataBuilder;
    
    // A missing context is replaced with a fresh one, so getCallbackContext never returns null.
    this.callbackContext = callbackContext == null ? new CallbackContext() : callbackContext;
    this.exception = exception;
    this.messagingDataBuilder.setOutboxId(this.outboxId);
  }
  
  public boolean isNotProcessing() {
		// Claims the request: only the first call returns true, and it flips the flag, so each
		// request is taken once even across threads.
		return processing.compareAndSet(false, true);
  }
  
  public String getOutboxId() {
	return outboxId;
  }
  
  public MessagingDataBuilder getMessagingDataBuilder() {
	return messagingDataBuilder;
  }
  
  public GalnofenException getException() {
	return exception;
  }
  
  public CallbackContext getCallbackContext() {
	return callbackContext;
  }
}
