package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.Role;

/**
 * Finds and changes reviews.
 */
public interface ReviewManager {
    Role CREATOR = new Role("creator");
    Role AUTHOR = new Role("author");
    Role MODERATOR = new Role("moderator");
    Role REVIEWER = new Role("reviewer");
}
