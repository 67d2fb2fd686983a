package com.atlassian.fisheye.activity;

import com.evbevex.fisheye.Path;

/**
 * What an activity search asks for: a repository, a committer and a path.
 */
public class ActivityItemSearchParams {
    private final String repository;
    private final String committer;
    private final Path path;

    public ActivityItemSearchParams(String repository, String committer, Path path) {
        this.repository = repository;
        this.committer = committer;
        this.path = path;
    }

    public String getRepository() {
        return repository;
    }

    public String getCommitter() {
        return committer;
    }

    public Path getPath() {
        return path;
    }
}
