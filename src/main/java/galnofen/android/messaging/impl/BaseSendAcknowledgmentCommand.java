/*
 * Builds and sends an acknowledgment for a received message as a command. The constructor fills a
 * MessagingDataBuilder with the subclass's message type, the acknowledged message's id and the
 * acknowledgment type, and records a parameter error instead of throwing it. execute validates,
 * checks readiness and authorization through GalnofenUtil, fetches the MessageManager from the
 * MessagingModule, marks the command executed and hands builder, message and callback context to
 * the manager. Any failure on that path is logged and passed to the manager a second time as a
 * wrapped exception, so the caller still learns of it through the callback.
 */
package galnofen.android.messaging.impl;

import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.Callback;
import galnofen.android.GalnofenException;
import galnofen.android.impl.Command;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.modules.MessagingModule;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.GalnofenUtil;
import galnofen.android.messaging.Acknowledgment;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.MessageException;
import galnofen.android.messaging.MessageParamNullException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSendAcknowledgmentCommand<E extends BaseSendAcknowledgmentCommand, 
				M extends Message<A>,
				A extends Acknowledgment<M>> 
	extends Command<E, Callback, A> {
    
  private static final Logger LOGGER = new Logger(BaseSendAcknowledgmentCommand.class);
  private final MessagingDataBuilder messagingDataBuilder;
  private final AtomicBoolean sent = new AtomicBoolean(false);
  private final M message;
  /**
   * Holds the null-parameter error found in the constructor. It stays null for valid input and is
   * thrown by validate, not by the constructor, so creating the command never fails.
   */
  private MessageException exception;

  protected BaseSendAcknowledgmentCommand(GalnofenInternal galnofenInternal, M message, String acknowledgmentType) {
    super(galnofenInternal, Callback.class);
    this.message = message;
    this.messagingDataBuilder = new MessagingDataBuilder(getMessageType());
    // With a null message there is no id to relate, so the builder keeps no related id; the error
    // set below stops the send later.
    if (message != null) {
      this.messagingDataBuilder.setRelatedMessageId(message.getMessageId());
    }
    this.messagingDataBuilder.setAcknowledgmentType(acknowledgmentType);

    if (message == null || acknowledgmentType == null) {
    	exception = ExceptionManager.newException(MessageParamNullException.class, "Message or responseType is null");
    }
  }  
  
  protected E setCargo(JSONObject cargo) {
    messagingDataBuilder.setCargo(cargo);
    return (E) this;
  }
  
  @Override
  protected JSONObject getCargo() {
    return messagingDataBuilder.getCargo();
  } 
  
  @Override
  public void validate() throws GalnofenException {
  	super.validate();
  	
  	// The deferred constructor error surfaces here, after the base class checks have run.
  	if (exception != null) {
  		throw exception;
  	}
  }
  
	@Override
	public A execute() {
		Acknowledgment acknowledgment = null;
		try {
			validate();
			
			GalnofenUtil.assertGalnofenReadyAndAuthorized();
			
			MessageManager manager = getMessageManager();
			// Reached only after validation, readiness and the manager lookup all succeeded, so a
			// command that failed early is not marked executed.
			executed();
			acknowledgment = manager.sendAcknowledgement(messagingDataBuilder, message, callbackContext, exception);
		}
		catch(Exception e) {
      LOGGER.e("Failed to send acknowledgment: ", e);
      try {
        // the manager hands the error to the send callback of the acknowledgment type
        GalnofenInternal.getInstance().getModule(MessagingModule.class).getManager().sendAcknowledgement(messagingDataBuilder,
            message, callbackContext, ExceptionManager.newException(GalnofenException.class, e));
      } catch (Exception notReported) {
        LOGGER.e("Failed to report the acknowledgment error: ", notReported);
      }
		}
		// Returns the manager's acknowledgment, or null when any step threw, because the variable
		// keeps its initial value on that path.
		return (A)acknowledgment;
	}  
  
  /**
   * Unlike the message command, returns the builder as filled so far, with no build step first.
   */
  protected MessagingDataBuilder getMessagingDataBuilder() throws JSONException, MessageException {
    return messagingDataBuilder;
  }
  
  private MessageManager getMessageManager() throws Exception {
      MessagingModule messagingModule = GalnofenInternal.getInstance().getModule(MessagingModule.class);
      MessageManager manager = messagingModule.getManager();
      if(manager == null) {
    	  throw ExceptionManager.newException(GalnofenException.class, "MessageManager not found");
      }
      return manager;
  } 
  
  protected abstract String getMessageType(); 
 
}
