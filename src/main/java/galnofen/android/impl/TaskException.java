/*
 * GalnofenException subtype whose protected constructors allow creation only within this package
 * or by subclasses.
 */
package galnofen.android.impl;

import galnofen.android.GalnofenException;

public class TaskException extends GalnofenException{

	protected TaskException(String message) {
		super(message);
	}
	
	protected TaskException(String message, Throwable t) {
		super(message,t);
	}

}
