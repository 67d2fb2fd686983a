// Stand-in for the embedded Crowd library (the maker's sign-in service): builds a condition on one property; text compares without case.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;

import java.util.Locale;
import java.util.Objects;

/**
 * Each method here returns a predicate tested in memory, with text lowercased in the English
 * locale; the library's restrictions are terms that a directory evaluates.
 */
public class Restriction {
    public static <T> On<T> on(Property<T> property) {
        return new On<>(property);
    }

    public static class On<T> {
        private final Property<T> property;

        On(Property<T> property) {
            this.property = property;
        }

        public SearchRestriction exactlyMatching(T value) {
            return e -> value instanceof String ? lower(property.valueOf(e)).equals(lower(value))
                    : Objects.equals(property.valueOf(e), value);
        }

        public SearchRestriction startingWith(String value) {
            return e -> lower(property.valueOf(e)).startsWith(lower(value));
        }

        public SearchRestriction containing(String value) {
            return e -> lower(property.valueOf(e)).contains(lower(value));
        }

        private static String lower(Object value) {
            return value == null ? "" : value.toString().toLowerCase(Locale.ENGLISH);
        }
    }
}
