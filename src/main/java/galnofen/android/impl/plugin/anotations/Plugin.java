package galnofen.android.impl.plugin.anotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks that a class is a Plugin.
 */

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Plugin {

    String version(); //plugin version

    String ensureExist() default "";

    // The MIN_VALUE and MAX_VALUE defaults leave both ends of the OS version range open.
    int minimumOSVersion() default Integer.MIN_VALUE; //OS minimum version

    int maximumOSVersion() default Integer.MAX_VALUE;//OS maximum version

    boolean preload() default false; //plugin will preload on start-up
}
