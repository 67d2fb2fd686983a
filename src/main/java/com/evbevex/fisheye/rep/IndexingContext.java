/*
 * Gives repository engines one shared changeset index, modification tracker, event publisher and
 * changeset pipeline; DefaultIndexingContext returns the same instances on every call.
 */
package com.evbevex.fisheye.rep;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.fisheye.pipeline.ChangeSetPipeline;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;

/**
 * What the repository engines share while they index.
 */
public interface IndexingContext {
    CrossRepLuceneIndex getCrossRepLuceneIndex();

    RepositoryModificationTracker getRepositoryModificationTracker();

    EventPublisher getEventPublisher();

    ChangeSetPipeline getChangeSetPipeline();
}
