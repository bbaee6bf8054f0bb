package galnofen.android.impl.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Parameter annotation to help with iOS code generation.
 * 
 */
@Target({ ElementType.PARAMETER })
@Retention(RetentionPolicy.SOURCE)
public @interface AsurParam {
	/**
	 * Marks whether this parameter should exists on Android but not on iOS.
	 * Typically used for variable number of arguments.
	 * 
	 * @return Marks whether this parameter should exists on Android but not
	 *         iOS.
	 */
	boolean isAndroidOnly() default false;

	// Position of this parameter in the iOS signature. The default of -1 stands for an order that
	// was not given.
	int iosOrder() default -1;
}
