package com.atlassian.fecru.user;

import com.evbevex.crucible.model.Principal;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Who the current thread acts for, when it works for a user outside that user's request (watch mail).
 */
public class EffectiveUserProviderImpl {
    private static final ThreadLocal<Deque<Principal>> PRINCIPALS = ThreadLocal.withInitial(ArrayDeque::new);

    public void pushEffectivePrincipal(Principal principal, FecruUser user) {
        PRINCIPALS.get().push(principal);
    }

    public void popEffectivePrincipal() {
        PRINCIPALS.get().pop();
    }

    /** The principal the thread acts for, or anonymous. */
    public Principal getEffectivePrincipal() {
        Principal principal = PRINCIPALS.get().peek();
        return principal == null ? Principal.Anonymous.ANON : principal;
    }
}
