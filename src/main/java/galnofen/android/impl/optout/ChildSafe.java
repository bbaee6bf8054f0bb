/*
 * Runtime marker annotation for types, optionally carrying a list of class names.
 */
package galnofen.android.impl.optout;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ChildSafe {

	// Empty by default; PluginDiscovery treats an empty array as no class list.
	String[] childSafeClasses() default {};
	
}
