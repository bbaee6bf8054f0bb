/*
 * Rejects a string whose trimmed form starts with the reserved prefix, and lets null pass.
 */
package galnofen.android.impl.validation;

public class ReservedNamespaceValidator implements Validator {
	private String string;

	public ReservedNamespaceValidator(String string) {
		this.string = string;
	}

	@Override
	public boolean validate() {
		if(this.string != null) {
			// The trimmed value replaces the field, so the error message shows it trimmed; "
			// galnofen:x" fails, while "Galnofen:x" passes because the check is case-sensitive.
			this.string = this.string.trim();
			if(this.string.startsWith("galnofen:")) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String getErrorMessage() {
		return String.format("Invalid argument %s. Prefix 'galnofen:' is reserved.", string);
	}

}
