package com.evbevex.fisheye.cache;

/**
 * A revision as a patch names it.
 */
public class RevisionIdentifier {
    /** How a patch names a revision: by number (Subversion), by hash (Git, Mercurial), or unknown. */
    public enum Type {
        NUMBER, HASH, UNKNOWN
    }

    private final String id;
    private final Type type;

    /**
     * A bare id is typed UNKNOWN. Nothing here checks id or type for null.
     */
    public RevisionIdentifier(String id) {
        this(id, Type.UNKNOWN);
    }

    public RevisionIdentifier(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public String getId() {
        return id;
    }
}
