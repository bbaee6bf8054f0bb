package galnofen.android.impl.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to help with settings/wrapping fields into getters/setters.
 * 
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.SOURCE)
public @interface AsurField {
	/**
	 * iOS name of the field.
	 * 
	 * @return iOS name of the field.
	 */
	String iosName() default "";
}
