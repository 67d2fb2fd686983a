/*
 * A persistent record of one user's watch on a repository path, optionally narrowed by a wayback
 * constraint, together with the progress of mailing its commits. The constructor derives watchKey
 * from the user, repository, path and constraint. WatchDAO finds watches by recomputing that same
 * key, so both sides must build it through watchKey. The last revision sent is stored as a single
 * string and parsed back when read.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RevInfoKey;

/**
 * A user's watch on a repository path: the commits under it are mailed to the user. It remembers when it was last
 * checked and the last revision it sent.
 */
public class Watch {
    /**
     * Null until WatchDAO.add saves the watch and Hibernate assigns an id.
     */
    private Long id;
    private FecruUser user;
    private String rep;
    private String path;
    private String constraint;
    private String watchKey;
    private long lastChecked;
    private String lastRevisionSent;
    private long cacheSerialOfLastRevisionSent;

    /**
     * Left empty for Hibernate, which builds loaded rows through a no-argument constructor and
     * then fills their fields itself.
     */
    Watch() {
    }

    public Watch(FecruUser user, String rep, Path path, WaybackSpec constraint) {
        this.user = user;
        this.rep = rep;
        this.path = path.getPath();
        this.constraint = constraint == null ? null : constraint.toString();
        watchKey = watchKey(user, rep, path, constraint);
    }

    /** What tells a user's watches apart: repository, path and constraint. */
    public static String watchKey(FecruUser user, String rep, Path path, WaybackSpec constraint) {
        // Example: user id 7, repository "main", path "/src" and no constraint give "7:main:/src".
        // A constraint appends ":" and its toString.
        return user.getId() + ":" + rep + ":" + path.getPath() + (constraint == null ? "" : ":" + constraint);
    }

    public Long getId() {
        return id;
    }

    public FecruUser getUser() {
        return user;
    }

    public String getRep() {
        return rep;
    }

    public Path getPath() {
        return new Path(path);
    }

    public WaybackSpec getConstraint() {
        return constraint == null ? null : new WaybackSpec();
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

    /** The last revision sent, kept as "revision@path". */
    public RevInfoKey getLastRevisionSent() {
        // Splits at the first '@', so "1234@/src/a.txt" gives revision "1234" and path
        // "/src/a.txt". A null string, or one without '@', gives null.
        int at = lastRevisionSent == null ? -1 : lastRevisionSent.indexOf('@');
        return at < 0 ? null : new RevInfoKey(new Path(lastRevisionSent.substring(at + 1)), lastRevisionSent.substring(0, at));
    }

    public void setLastRevisionSent(RevInfoKey key) {
        lastRevisionSent = key == null ? null : key.getRev() + "@" + key.getPath().getPath();
    }

    public long getCacheSerialOfLastRevisionSent() {
        return cacheSerialOfLastRevisionSent;
    }

    public void setCacheSerialOfLastRevisionSent(long cacheSerialOfLastRevisionSent) {
        this.cacheSerialOfLastRevisionSent = cacheSerialOfLastRevisionSent;
    }

    public String toString() {
        return watchKey;
    }
}
