package com.evbevex.fisheye.rep;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.fisheye.pipeline.ChangeSetPipeline;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.FSDirectory;

/**
 * What the repository engines of the running program share: the changeset index (in its own folder), when
 * each repository changed, the event publisher and the changeset pipeline.
 */
public class DefaultIndexingContext implements IndexingContext {
    private final CrossRepLuceneIndexes crossRepIndexes;
    private final CrossRepLuceneIndex crossRepIndex;
    private final RepositoryModificationTracker tracker = new RepositoryModificationTracker();
    private final ChangeSetPipeline pipeline = new ChangeSetPipeline();
    private final EventPublisher eventPublisher;

    /** With the program's event publisher, or (none given) one that only logs the events. */
    public DefaultIndexingContext(File crossRepDir, EventPublisher eventPublisher) throws IOException {
        // A null publisher is replaced by one that writes each event to the debug log, so
        // getEventPublisher never returns null.
        this.eventPublisher = eventPublisher != null ? eventPublisher : event -> Logs.APP_LOG.debug("Event: " + event);
        // The index directory is opened at crossRepDir. The single index object is built over
        // these indexes, so both work on that one directory.
        crossRepIndexes = new CrossRepLuceneIndexes(FSDirectory.open(crossRepDir));
        crossRepIndex = new CrossRepLuceneIndex(crossRepIndexes);
    }

    @Override
    public CrossRepLuceneIndex getCrossRepLuceneIndex() {
        return crossRepIndex;
    }

    @Override
    public RepositoryModificationTracker getRepositoryModificationTracker() {
        return tracker;
    }

    @Override
    public EventPublisher getEventPublisher() {
        return eventPublisher;
    }

    @Override
    public ChangeSetPipeline getChangeSetPipeline() {
        return pipeline;
    }

    /**
     * Only the writer of the changeset index is closed here. Nothing else this context holds is
     * released.
     */
    public void close() throws IOException {
        crossRepIndexes.getWriter().close();
    }
}
