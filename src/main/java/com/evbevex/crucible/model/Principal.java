package com.evbevex.crucible.model;

/**
 * Who a request acts as: a logged-in user, the anonymous user or the program itself (super user).
 */
public interface Principal {
    String getUserName();

    /** The name shown for the principal: its user name. */
    default String getDisplayName() {
        return getUserName();
    }

    final class Anonymous implements Principal {
        public static final Principal ANON = new Anonymous();

        private Anonymous() {
        }

        public static boolean isAnon(Principal principal) {
            // Null counts as anonymous, so a missing principal is treated the same as ANON.
            return principal == null || principal == ANON;
        }

        /**
         * No user name, so getDisplayName is null as well.
         */
        public String getUserName() {
            return null;
        }
    }

    final class SuperUser implements Principal {
        public static final Principal SUPER = new SuperUser();

        private SuperUser() {
        }

        public static boolean isSuperUser(Principal principal) {
            // The singleton's constructor is private, so an identity check is enough.
            return principal == SUPER;
        }

        public String getUserName() {
            return null;
        }
    }
}
