package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;

import java.util.List;

/**
 * The users' watches on repository paths, and the mail they send after commits.
 */
public interface WatchManager {
    /** A changeset as a watch mail shows it. */
    interface ChangeSetData {
        FecruUser getMappedUser();
    }

    Watch addWatch(String username, String rep, Path path) throws DbException;

    /**
     * Watch takes a null constraint as none, so the key then ends at the path.
     */
    Watch addWatch(String username, String rep, Path path, WaybackSpec constraint) throws DbException;

    List<Watch> getWatchesForUser(String username) throws DbException;

    List<Watch> getWatchesForRep(String rep) throws DbException;

    boolean deleteWatch(long id) throws DbException;
}
