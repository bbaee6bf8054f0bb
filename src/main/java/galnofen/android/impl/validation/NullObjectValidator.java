/*
 * Rejects a null reference and, through reflection, any array of length zero, whatever its
 * component type.
 */
package galnofen.android.impl.validation;

import java.lang.reflect.Array;

public class NullObjectValidator implements Validator {
	private final Object object;
	private final String argumentName;

	public NullObjectValidator(Object object, String argumentName) {
		this.object = object;
		this.argumentName = argumentName;
	}

	@Override
	public boolean validate() {
		if (object == null) {
			return false;
		} else if (object != null && object.getClass().isArray()) {
			if (Array.getLength(object) < 1) {
				return false;
			}
		}

		return true;
	}

	@Override
	public String getErrorMessage() {
		return "Invalid argument " + this.argumentName;
	}

}
