package com.atlassian.fecru.user;

import com.evbevex.crucible.model.Principal;

/**
 * Who the current thread acts as.
 */
public interface EffectiveUserProvider {
    /** @return the principal acted as, the anonymous one when none was pushed */
    Principal getEffectivePrincipal();

    /** @return the user acted as, null for the anonymous or super user */
    FecruUser getEffectiveUser();

    /**
     * Whether the principal acted as has administrator rights.
     */
    boolean isAdmin();
}
