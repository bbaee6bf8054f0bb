/*
 * Asks the server for the channels this install instance is subscribed to. The result reaches a
 * FindChannelsCallback, not the return value. The API manager is taken from the shared services at
 * construction. execute validates the command and asserts the service is ready and authorized. It
 * then puts the callback and its context into the request cargo, marks the command executed, and
 * dispatches the channel-find API method. Any failure along this path goes to the inferred
 * callback.
 */
package galnofen.android.messaging;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.Command;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.GalnofenUtil;
import galnofen.android.messaging.impl.api.EkhoFindChannelsApiHandler;

import org.json.JSONObject;

/**
 * Find Channels that has this install instance subscribed.
 */
public class FindChannelsCommand extends Command<FindChannelsCommand, FindChannelsCallback, Void> {

	private static final Logger LOGGER = new Logger(FindChannelsCommand.class);

	private final ApiManager apiManager;
	private final CallbackCenter callbackCenter;

	protected FindChannelsCommand(final GalnofenInternal galnofen) {
		super(galnofen, FindChannelsCallback.class);
		apiManager = galnofen.getGalnofenServices().getApiManager();
		callbackCenter = galnofen.getGalnofenServices().getCallbackCenter();
	}

	@Override
	public FindChannelsCallback getCallback() {
		return super.getCallback();
	}

	@Override
	public boolean isInvokeAllCallbacks() {
		return super.isInvokeAllCallbacks();
	}

	@Override
	public FindChannelsCommand setCallback(FindChannelsCallback callback) {
		return super.setCallback(callback);
	}

	@Override
	public FindChannelsCommand setInvokeAllCallbacks(boolean invokeAllCallbacks) {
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

			// Stores the inferred callback in the cargo and binds the callback context to it, so
			// both travel with the request's cargo parameter.
			attachInferredCallbackToCargo();
			CallbackContext.bindToCargo(getCargo(), callbackContext);
			params.put("cargo", getCargo());

			// Runs before the API call, so it has already happened when dispatch fails and the
			// catch block reports the error.
			executed();

			// Execute
			apiManager.execute(EkhoFindChannelsApiHandler.METHOD, params);
		}
		catch (Exception e) {
			// Any exception from validation, the readiness check, JSON building or dispatch ends
			// up here. It is logged, then wrapped as a GalnofenException and passed with a null
			// channel list.
			LOGGER.w("Failed executing FindChannelsCommand.", e);
			getInferredCallback().onFindChannels(null, callbackContext, ExceptionManager.newException(GalnofenException.class, e));
		}

		// Nothing is returned; results arrive only through the callback.
		return null;
	}
}
