package galnofen.android.impl.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to help with code generation for properties.
 * 
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.SOURCE)
public @interface AsurProperty {
	/**
	 * Name in iOS for the getter/setter. Note:
	 * The name will be derived from name of the Java getter/setter. If you need
	 * to change the name, then the name must start with get/set/is so that the
	 * other pair can be discovered (e.g. name another setFoo instead of isFoo)
	 */
	String iosName() default "";

	// Type of the property on iOS, empty by default like iosName. Kept only in source, so it is
	// read at compile time.
	String iosType() default "";
}
