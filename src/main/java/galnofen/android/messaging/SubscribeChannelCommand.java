/*
 * Subscribes this install to a channel through the server API. execute runs validate and the
 * ready-and-authorized assertion, then builds JSON params with the channel id and the cargo, after
 * attaching the inferred callback and binding callbackContext to that cargo. It then calls
 * executed() and passes the params to ApiManager under the subscribe handler's METHOD. Any
 * exception on that path is logged and reported to the inferred callback as a GalnofenException
 * instead of being thrown, and execute returns null either way.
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
import galnofen.android.messaging.impl.api.EkhoSubscribeChannelApiHandler;

import org.json.JSONObject;

/**
 * Subscribe this install instance to a Channel.
 */
public class SubscribeChannelCommand extends Command<SubscribeChannelCommand, SubscribeChannelCallback, Void> {

	private static final Logger LOGGER = new Logger(SubscribeChannelCommand.class);

	private final ApiManager apiManager;
	private final Channel channel;

	/**
	 * Looks up the ApiManager once from the instance's services; the channel is only read later,
	 * in execute, for its id.
	 */
	protected SubscribeChannelCommand(final GalnofenInternal galnofen, final Channel channel) {
		super(galnofen, SubscribeChannelCallback.class);
		apiManager = galnofen.getGalnofenServices().getApiManager();
		this.channel = channel;
	}

	@Override
	public SubscribeChannelCallback getCallback() {
		return super.getCallback();
	}

	@Override
	public boolean isInvokeAllCallbacks() {
		return super.isInvokeAllCallbacks();
	}

	@Override
	public SubscribeChannelCommand setCallback(SubscribeChannelCallback callback) {
		return super.setCallback(callback);
	}

	@Override
	public SubscribeChannelCommand setInvokeAllCallbacks(boolean invokeAllCallbacks) {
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
			apiManager.execute(EkhoSubscribeChannelApiHandler.METHOD, params);
		}
		catch (Exception e) {
			LOGGER.w("Failed executing SubscribeChannelCommand.", e);
			// ExceptionManager wraps the cause, and the callback gets the same callbackContext
			// that was bound to the cargo, when execution got that far.
			getInferredCallback().onSubscribeChannel(callbackContext, ExceptionManager.newException(GalnofenException.class, e));
		}

		return null;
	}
}
