/*
 * validate returns true when its check passes; otherwise getErrorMessage supplies the exception
 * text.
 */
package galnofen.android.impl.validation;

public interface Validator {
	boolean validate();

	String getErrorMessage();
}
