package com.evbevex.fisheye.cache;

/**
 * A revision as a patch names it.
 */
public class RevisionIdentifier {
    private final String id;

    public RevisionIdentifier(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
