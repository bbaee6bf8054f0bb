package galnofen.android.impl.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that helps with marking a class for iOS code generation and Asur
 * annotation generation.
 * 
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.SOURCE)
public @interface AsurClass {
	/**
	 * Name in iOS for the class.
	 * 
	 * @return Name in iOS for the class.
	 */
	String iosName() default "";

	// Alternate name for the class as Asur sees it; empty by default, like the other names here.
	// Retention is SOURCE, so these values reach only compile-time processors and cannot be read
	// by reflection.
	String asurName() default "";

	/**
	 * Force specifying the name of the resulting cpp file. Otherwise, Asur
	 * generator may actually name the class differently.
	 */
	String cppFileName() default "";

	/**
	 * Whether to generate C++ files or not.
	 */
	boolean generateCpp() default true;

	/**
	 * Whether to generate iOS Bridge.
	 */
	boolean generateIOSBridge() default true;

	/**
	 * Whether this service is specific only on Android or not.
	 * 
	 * @return Android only service or not.
	 */
	boolean isAndroidOnly() default false;

	/**
	 * Whether this service is specific only on iOS or not.
	 * 
	 * @return iOS only service or not.
	 */
	boolean isIOSOnly() default false;

	/**
	 * Instruct Asur to exclude this class.
	 */
	boolean exclude() default false;
}
