package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.FecruUser;

/**
 * Finds the Crucible users by name.
 */
public interface CrucibleUserManager {
    FecruUser getUser(String username);
}
