package com.evbevex.crucible.model;

/**
 * Someone the program acts for: a logged-in user.
 */
public interface Principal {
    String getUserName();
}
