// Stand-in for the embedded Crowd library (the maker's sign-in service): user and group names compare without case.
package com.atlassian.crowd.embedded.impl;

import java.util.Locale;

public class IdentifierUtils {
    public static String toLowerCase(String identifier) {
        return identifier == null ? null : identifier.toLowerCase(Locale.ENGLISH);
    }

    public static boolean equalsInLowerCase(String a, String b) {
        return toLowerCase(a).equals(toLowerCase(b));
    }
}
