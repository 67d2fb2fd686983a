package com.evbevex.crucible.model;

/**
 * A file path, stored once and shared by the revisions on it.
 */
public class StoredPath {
    private Integer id;
    private String path;

    StoredPath() {
    }

    public StoredPath(String path) {
        this.path = path;
    }

    /**
     * Null until setId is called; the public constructor leaves it unset.
     */
    public Integer getId() {
        return id;
    }

    void setId(Integer id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    void setPath(String path) {
        this.path = path;
    }
}
