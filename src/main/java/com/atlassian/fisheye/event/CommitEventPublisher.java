package com.atlassian.fisheye.event;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Publishes a CommitEvent for each changeset that a scan of a repository added to its cache (it hears the
 * ChangesetsIndexedEvent of the scan). The changesets told of are kept in the repository's cache folder
 * (commit-events), so each is told once.
 */
public class CommitEventPublisher {
    private final EventPublisher eventPublisher;

    /** Registers with the publisher before the repositories start, so that it hears their first scans. */
    public CommitEventPublisher(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
        eventPublisher.register(this);
    }

    @EventListener
    public synchronized void onChangesetsIndexed(ChangesetsIndexedEvent event) throws IOException {
        RepositoryManager repositoryManager = SpringContext.getComponent("repositoryManager");
        RepositoryHandle handle = repositoryManager.getRepository(event.getRepositoryName());
        RevisionCache cache = handle == null ? null : handle.getRevisionCache();
        // A repository that is gone, or has no cache yet, publishes nothing.
        if (cache == null) {
            return;
        }
        // Holds one changeset id per line, appended in the order the cache lists them.
        File told = new File(AppConfig.getVarDir(), "cache/" + handle.getName() + "/commit-events");
        // With no file yet, every changeset in the cache counts as new and is published.
        Set<String> known = told.exists() ? new HashSet<>(Files.readAllLines(told.toPath(), StandardCharsets.UTF_8)) : new HashSet<>();
        List<String> csids = cache.getChangeSetIds();
        for (String csid : csids) {
            if (known.add(csid)) {
                // The id is written before publishing. A listener that throws is never given it
                // again, and a stop between the two steps loses the event rather than repeating
                // it. A failing write throws and ends the pass.
                Files.write(told.toPath(), (csid + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                try {
                    eventPublisher.publish(new CommitEventImpl(handle.getName(), csid));
                } catch (RuntimeException e) {
                    Logs.APP_LOG.error("Commit event of " + csid + " in " + handle.getName() + " failed", e);
                }
            }
        }
    }
}
