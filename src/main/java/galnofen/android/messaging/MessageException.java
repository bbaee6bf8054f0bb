/*
 * The root messaging exception under GalnofenException; its protected constructors limit creation
 * to same-package or subclass code.
 */
package galnofen.android.messaging;

import galnofen.android.GalnofenException;

public class MessageException extends GalnofenException {

	protected MessageException(String detailMessage) {
		super(detailMessage);
	}

	protected MessageException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
