/*
 * Base for commands that send a new message to one target address. Subclasses fill body, text,
 * cargo, expiry and auto-response acknowledgment types through fluent setters that write into a
 * shared MessagingDataBuilder and return the command itself. Bad input is not thrown where it
 * occurs: the constructor and hasNull record a MessageParamNullException that validate throws
 * later. execute calls the build hook, validates, checks readiness in getMessageManager, marks the
 * command executed and passes builder, callback context and target to the MessageManager; a
 * failure is logged and reported to the manager again as a wrapped GalnofenException.
 */
package galnofen.android.messaging.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.Callback;
import galnofen.android.GalnofenException;
import galnofen.android.impl.Command;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.modules.MessagingModule;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.GalnofenUtil;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.MessageException;
import galnofen.android.messaging.MessageParamNullException;
import galnofen.android.messaging.SendableAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSendMessageCommand<E extends BaseSendMessageCommand, M extends Message> 
  extends Command <E, Callback, M> {
  
  protected static final Logger LOGGER = new Logger(BaseSendMessageCommand.class);
  private final AtomicBoolean sent = new AtomicBoolean(false);
  private final SendableAddress targetAddress;
  private final MessagingDataBuilder messagingDataBuilder;
  /**
   * Most recent parameter error; each later failing check replaces the earlier one, and validate
   * throws whichever is stored.
   */
  private GalnofenException exception;

  protected BaseSendMessageCommand(GalnofenInternal galnofenInternal, SendableAddress targetAddress) {
    super(galnofenInternal, Callback.class);
    this.targetAddress = targetAddress;
    messagingDataBuilder = new MessagingDataBuilder(getMessageType());  
    
    if (targetAddress == null) {
    	exception = ExceptionManager.newException(MessageParamNullException.class, "targetAddress is null");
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
  
  public E setExpiry(Date expiry) {
    // Stores the date as epoch milliseconds, so setExpiry(new Date(0)) has the same effect as
    // setExpiry(0).
    return setExpiry(expiry.getTime());
  }  
  
  public E setExpiry(long expiry) {
    messagingDataBuilder.setExpiryTs(expiry);
    return (E) this;
  } 
  
  public long getExpiry() {
	 return messagingDataBuilder.getExpiryTs();
  }

  protected E setAutoGenerateResponseMessageForAcknowledgmentTypes(String... acknowledgmentTypes) {
    messagingDataBuilder.setGenRes(acknowledgmentTypes);
    return (E) this;
  }
  
  protected E addAutoGenerateResponseMessageForAcknowledgmentType(String acknowledgmentType) {
    messagingDataBuilder.addGenRes(acknowledgmentType);
    return (E) this;
  }    

  /**
   * Copies the builder's JSON array into a new list, with optString turning each entry into a
   * string, so edits to the returned list do not reach the builder.
   */
  protected ArrayList<String> getAutoGenerateResponseMessageForAcknowledgmentTypes() {
      ArrayList<String> genRes = new ArrayList<String>();

      JSONArray jsonArray = messagingDataBuilder.getGenRes();
      
      int length = jsonArray.length();
      
      for (int i = 0; i < length; i++) {
          genRes.add(jsonArray.optString(i));
      }
      
      return genRes;
  }

  protected E setBody(JSONObject body) {
    messagingDataBuilder.setBody(body);  
    return (E) this;
  }
  
  protected JSONObject getBody() {
    return messagingDataBuilder.getBody();
  } 
  
  protected MessagingDataBuilder getMessagingDataBuilder() throws JSONException, MessageException {
    build();
    return messagingDataBuilder;
  }
  
  /**
   * Returns true when every argument is non-null. Any null records an exception whose message is
   * methodName: hasNull("setText", null) stores that error and returns false, so the caller skips
   * its update and validate fails later.
   */
  protected boolean hasNull(String methodName, Object... objs) {
      boolean hasNull = false;
      for (Object obj : objs) {
          // Once a null is seen the flag stays true; later non-null values cannot reset it.
          hasNull = !hasNull ? (obj == null) : hasNull;
      }

      if (hasNull) {
    	  exception = ExceptionManager.newException(MessageParamNullException.class, methodName);
      }

      return !hasNull;
  }    
  
  /**
   * Hook run at the start of execute and by getMessagingDataBuilder, letting subclasses write
   * their state into the builder before it is used.
   */
  protected void build() {
      // To be overridden by subclasses
  }
  
  protected E setText(String text) {
      if (hasNull("setText", text)) {
          JSONObject body = messagingDataBuilder.getBody();
          try {
              // Puts the text under the key text in the body object returned by the builder; a
              // JSON error is only logged and the command stays usable.
              body.put("text", text);
          }
          catch(JSONException e) {
              LOGGER.e(e);
          }
      }

      return (E) this;
  }    
  
  protected String getText() {
      // Falls back to an empty string when no text was set.
      return messagingDataBuilder.getBody().optString("text", "");
  }
  
  @Override
  public void validate() throws GalnofenException {
  	super.validate();
  	
  	if (exception != null) {
  		throw exception;
  	}
  }  
  
	@Override
	public M execute() {
		// build runs before validate, so a subclass can still record parameter errors through
		// hasNull during the build.
		build();
		M msg = null;
		try {
			validate();

			MessageManager manager = getMessageManager();	
	    	executed();
	    	// exception is null at this point, because validate throws whenever it is set.
	    	msg = manager.sendMessage(messagingDataBuilder, callbackContext, exception, targetAddress);
		}
		catch(Exception e) {
      LOGGER.e("Failed to send message: " + e.toString());
      try {
        // the manager hands the error to the send callback of the message type
        GalnofenInternal.getInstance().getModule(MessagingModule.class).getManager().sendMessage(messagingDataBuilder,
            callbackContext, ExceptionManager.newException(GalnofenException.class, e), targetAddress);
      } catch (Exception notReported) {
        LOGGER.e("Failed to report the send error: " + notReported.toString());
      }
		}
		// Null when any step threw.
		return msg;
	}    
  
  private MessageManager getMessageManager() throws Exception {
      // Readiness and authorization are checked before the manager lookup, so a not-ready state
      // fails the send even when a manager exists.
      GalnofenUtil.assertGalnofenReadyAndAuthorized();
    
      MessagingModule messagingModule = GalnofenInternal.getInstance().getModule(MessagingModule.class);
      MessageManager manager = messagingModule.getManager();
      if(manager == null) {
    	  throw ExceptionManager.newException(GalnofenException.class, "MessageManager not found");
      }
      return manager;
  } 
  
  protected abstract String getMessageType(); 
 
}
