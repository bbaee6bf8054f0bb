/*
 * Unsubscribes this install from a channel by sending the channel id to the server API. execute
 * validates and calls the ready-and-authorized assertion. It then puts the channel id and the
 * cargo into JSON params, after attaching the inferred callback and binding callbackContext to the
 * cargo. Finally it marks the command executed and calls ApiManager with the unsubscribe handler's
 * METHOD. Failures anywhere on that path are logged and delivered to the inferred callback as a
 * GalnofenException; nothing is thrown and the return value is always null.
 */
package galnofen.android.messaging;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.Command;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.GalnofenUtil;
import galnofen.android.messaging.impl.api.EkhoUnsubscribeChannelApiHandler;

import org.json.JSONObject;

/**
 * Unsubscribe this install instance from a Channel.
 */
public class UnsubscribeChannelCommand extends Command<UnsubscribeChannelCommand, UnsubscribeChannelCallback, Void> {

	private static final Logger LOGGER = new Logger(UnsubscribeChannelCommand.class);

	private final ApiManager apiManager;
	private final Channel channel;

	/**
	 * The ApiManager comes from the given instance's services at construction. A null channel only
	 * shows up in execute, where reading its id throws inside the try and so reaches the callback.
	 */
	protected UnsubscribeChannelCommand(final GalnofenInternal galnofen, final Channel channel) {
		super(galnofen, UnsubscribeChannelCallback.class);
		apiManager = galnofen.getGalnofenServices().getApiManager();
		this.channel = channel;
	}

	@Override
	public UnsubscribeChannelCallback getCallback() {
		return super.getCallback();
	}

	@Override
	public boolean isInvokeAllCallbacks() {
		return super.isInvokeAllCallbacks();
	}

	@Override
	public UnsubscribeChannelCommand setCallback(UnsubscribeChannelCallback callback) {
		return super.setCallback(callback);
	}

	@Override
	public UnsubscribeChannelCommand setInvokeAllCallbacks(boolean invokeAllCallbacks) {
		return super.setInvokeAllCallbacks(invokeAllCallbacks);
	}

	@Override
	public Void execute() {
		try {

			// Validate
			validate();

			// Assert
			GalnofenUtil.assertGalnofenReadyAndAuthorized();

			// API Data
			final JSONObject params = new JSONObject();
			params.put("channelId", channel.getChannelId());

			attachInferredCallbackToCargo();
			CallbackContext.bindToCargo(getCargo(), callbackContext);
			params.put("cargo", getCargo());

			executed();

			// Execute
			apiManager.execute(EkhoUnsubscribeChannelApiHandler.METHOD, params);
		}
		catch (Exception e) {
			LOGGER.w("Failed executing UnsubscribeChannelCommand.", e);
			getInferredCallback().onUnsubscribeChannel(callbackContext, ExceptionManager.newException(GalnofenException.class, e));
		}

		return null;
	}
}
