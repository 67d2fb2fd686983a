// Stand-in for the maker's plugin framework: marks a bean offered to plugins; there are no plugins here.
package com.atlassian.plugin.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the plugin framework's mark of a bean offered to plugins (under the given interface).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AvailableToPlugins {
    Class<?> value() default Void.class;

    Class<?>[] interfaces() default {};
}
