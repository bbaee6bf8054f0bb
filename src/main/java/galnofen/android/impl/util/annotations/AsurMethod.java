package galnofen.android.impl.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method annotation to help with iOS code generation.
 * 
 */
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR })
@Retention(RetentionPolicy.SOURCE)
public @interface AsurMethod {
	/**
	 * Name in iOS for the method.
	 */
	String iosName() default "";

	/**
	 * Return type in iOS for the method.
	 */
	String iosReturnType() default "";

	/**
	 * Parameters in iOS for the method.
	 */
	String[] iosParams() default {};

	/**
	 * Marks whether this method is executed on the UI thread or not.
	 * 
	 * @return Whether this method is executed on the UI thread or not.
	 */
	boolean runOnUIThread() default false;

	/**
	 * Marks whether this method is synchronous or not.
	 * 
	 * @return Whether this method is synchronous or not.
	 */
	boolean synchronous() default false;

	/**
	 * For use in Asur. Marks whether this method is not used for iOS generation
	 * but for GalnofenImpl only.
	 */
	boolean isAndroidOnly() default false;

	/**
	 * For use in Asur. Marks whether this method is not used for Android
	 * generation but for GalnofenImpl only.
	 */
	boolean isIOSOnly() default false;

	/**
	 * For use in Asur. Marks whether this method is static on iOS or not.
	 */
	boolean isStaticOnIOS() default false;

	/**
	 * Whether to exclude this method or not.
	 */
	boolean exclude() default false;

	/**
	 * Used in Asur to specify the alternate name for some strange edge-case.
	 * 
	 * @return Alternate name of the method according to Asur.
	 */
	String asurName() default "";
}
