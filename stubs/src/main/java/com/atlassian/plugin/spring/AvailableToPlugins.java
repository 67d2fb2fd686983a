// Stand-in for the maker's plugin framework: marks a bean offered to plugins; there are no plugins here.
package com.atlassian.plugin.spring;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AvailableToPlugins {
    Class<?> value() default Void.class;

    Class<?>[] interfaces() default {};
}
