package com.atlassian.fisheye.pipeline;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The changesets waiting for the indexing that follows their scan.
 */
public class ChangeSetPipeline extends LinkedBlockingQueue<ChangeSetEntry> {
    @Override
    public void put(ChangeSetEntry entry) {
        // Never blocks the caller. If the queue is full, offer returns false and the entry is not
        // added.
        offer(entry);
    }
}
