/*
 * Keeps each repository's last modification time by name in a concurrent map, so engines on
 * different threads can record and read times at once.
 */
package com.evbevex.fisheye.rep;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * When each repository's cache last changed.
 */
public class RepositoryModificationTracker {
    private final Map<String, Long> modified = new ConcurrentHashMap<String, Long>();

    public void setModified(String repositoryName, long timestamp) {
        modified.put(repositoryName, timestamp);
    }

    public long getModified(String repositoryName) {
        // A repository with no recorded time gives -1.
        return modified.getOrDefault(repositoryName, -1L);
    }
}
