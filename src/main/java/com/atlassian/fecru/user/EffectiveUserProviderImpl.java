package com.atlassian.fecru.user;

import com.evbevex.crucible.model.Principal;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps who each thread acts as on a stack: a request or task pushes its principal and pops it when done.
 */
public class EffectiveUserProviderImpl implements EffectiveUserProvider {
    /**
     * One stack per thread. Each entry is a {principal, user} pair, and a nested push goes on top
     * of the one before.
     */
    private static final ThreadLocal<Deque<Object[]>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public void pushEffectivePrincipal(Principal principal, FecruUser user) {
        STACK.get().push(new Object[] {principal, user});
    }

    /**
     * Must pair with a push on the same thread; popping an empty stack throws
     * NoSuchElementException.
     */
    public void popEffectivePrincipal() {
        STACK.get().pop();
    }

    @Override
    public Principal getEffectivePrincipal() {
        Object[] top = STACK.get().peek();
        return top == null ? Principal.Anonymous.ANON : (Principal) top[0];
    }

    @Override
    public FecruUser getEffectiveUser() {
        Object[] top = STACK.get().peek();
        return top == null ? null : (FecruUser) top[1];
    }

    @Override
    public boolean isAdmin() {
        // True only when the effective principal is the super user.
        return Principal.SuperUser.isSuperUser(getEffectivePrincipal());
    }
}
