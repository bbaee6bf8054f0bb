/*
 * Runs validators either at once, where each assert method throws on failure, or later, by queuing
 * them until validate() is called. A failure becomes an exception of the class given to the
 * constructor, built by ExceptionManager from the failing validator's error message.
 */
package galnofen.android.impl.validation;

import java.util.ArrayList;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;

import org.json.JSONObject;

public class Validation<T extends GalnofenException> {

	private final Class<T> exceptionClass;
	/**
	 * Delayed validators are kept in insertion order, and the list is never cleared, so each
	 * validate() call reruns every queued check.
	 */
	private final ArrayList<Validator> validators = new ArrayList<Validator>();

	public Validation(Class<T> exceptionClass) {
		this.exceptionClass = exceptionClass;
	}

	public final void assertVariableNotEmptyOrThrow(Object object, String argumentName) throws T {
		NullObjectValidator v = new NullObjectValidator(object, argumentName);
		if (!v.validate()) {
			throw ExceptionManager.newException(exceptionClass, v.getErrorMessage());
		}
	}

	public final void assertJsonNotNullAndKeyExists(JSONObject jsonObject, String key) throws T {
		JsonObjectValidator v = new JsonObjectValidator(jsonObject, key);
		if (!v.validate()) {
			throw ExceptionManager.newException(exceptionClass, v.getErrorMessage());
		}
	}

	public final void assertStringNotReservedNamespace(String string) throws T {
		ReservedNamespaceValidator v = new ReservedNamespaceValidator(string);
		if (!v.validate()) {
			throw ExceptionManager.newException(exceptionClass, v.getErrorMessage());
		}
	}

	/**
	 * The object and key references are kept, so the check sees the state of that JSON object when
	 * validate() runs, not when it was queued.
	 */
	public final void delayAssertJsonNotNullAndKeyExists(JSONObject jsonObject, String key) {
		validators.add(new JsonObjectValidator(jsonObject, key));
	}

	public final void delayAssertVariableNotEmptyOrThrow(Object object, String argumentName) {
		validators.add(new NullObjectValidator(object, argumentName));
	}

	/**
	 * Stops at the first failing validator, so only its message reaches the thrown exception; with
	 * nothing queued it returns normally.
	 */
	public final void validate() throws T {
		for (Validator v : validators) {
			if (!v.validate()) {
				throw ExceptionManager.newException(exceptionClass, v.getErrorMessage());
			}
		}
	}

}
