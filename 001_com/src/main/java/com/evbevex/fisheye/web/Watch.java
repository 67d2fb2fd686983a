package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.FecruUser;

/**
 * A user's watch on a repository path: the commits under it are mailed to the user.
 */
public class Watch {
    private Long id;
    private FecruUser user;
    private String rep;
    private String path;
    private String constraint;
    private String watchKey;
    private long lastChecked;
    private String lastRevisionSent;
    private long cacheSerialOfLastRevisionSent;

    public Long getId() {
        return id;
    }

    public FecruUser getUser() {
        return user;
    }

    public String getWatchKey() {
        return watchKey;
    }

    public long getLastChecked() {
        return lastChecked;
    }

    public void setLastChecked(long lastChecked) {
        this.lastChecked = lastChecked;
    }

    public long getCacheSerialOfLastRevisionSent() {
        return cacheSerialOfLastRevisionSent;
    }

    public void setCacheSerialOfLastRevisionSent(long cacheSerialOfLastRevisionSent) {
        this.cacheSerialOfLastRevisionSent = cacheSerialOfLastRevisionSent;
    }
}
