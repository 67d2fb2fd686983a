// Stand-in for the maker's XWork extension (com.atlassian.xwork), written from its callers (the admin actions).
// Not the maker's code. Only the annotation: nothing checks XSRF tokens here.
package com.atlassian.xwork;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Whether an action method needs the form's XSRF token; false marks methods that only show a page.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequireSecurityToken {
    boolean value();
}
