package com.atlassian.crucible.explorers;

import com.atlassian.crucible.spi.services.ChangeSetContentTooLargeException;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.evbevex.crucible.CrucibleSysProps;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.crucible.revision.source.SourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers changesets (of the repositories the current user may read) to be added to a review, keeping their total
 * number of revisions within what a review may take at once.
 */
public class CrucibleChangeSetsHelper {
    private final SourceFactory sourceFactory;
    private final EffectiveUserProvider effectiveUserProvider;
    private final List<ChangeSetPair> pairs = new ArrayList<ChangeSetPair>();
    /**
     * The running total of revisions over every pair added; it is never reset or reduced.
     */
    private int revisionCount;

    public CrucibleChangeSetsHelper(SourceFactory sourceFactory, EffectiveUserProvider effectiveUserProvider) {
        this.sourceFactory = sourceFactory;
        this.effectiveUserProvider = effectiveUserProvider;
    }

    private RepositorySource source(String repository) throws SourceException {
        // Resolved for the effective principal on every call, so only repositories that user can
        // reach are found.
        Source source = sourceFactory.getSource(repository, effectiveUserProvider.getEffectivePrincipal());
        // A source that isn't a repository source is refused with the same message as an
        // unavailable one.
        if (!(source instanceof RepositorySource) || !source.isAvailable()) {
            throw new SourceException("The repository " + repository + " is not available");
        }
        return (RepositorySource) source;
    }

    /**
     * @throws SourceException when the repository is not available or has no such changeset
     */
    public void addCrucibleChangeSet(ChangeSetPair pair) throws ChangeSetContentTooLargeException, SourceException {
        RepositorySource source = source(pair.getRepository());
        if (!source.existsChangeSet(pair.getCsid())) {
            throw new SourceException("No changeset " + pair.getCsid() + " in " + pair.getRepository());
        }
        // Adding a pair doesn't enforce the limit; only checkSize does. A pair added twice is
        // counted twice.
        revisionCount += source.getChangeSetRevisionCount(pair.getCsid());
        pairs.add(pair);
    }

    public void checkSize() throws ChangeSetContentTooLargeException {
        // Strictly greater: with a limit of 1000, exactly 1000 revisions pass and 1001 fail.
        if (revisionCount > CrucibleSysProps.REVIEW_CONTENT_SIZE_LIMIT) {
            throw new ChangeSetContentTooLargeException(CrucibleSysProps.REVIEW_CONTENT_SIZE_LIMIT);
        }
    }

    /**
     * @param checkSize whether to refuse changesets holding more revisions than a review may take
     */
    public List<CrucibleChangeSet> createChangeSets(boolean checkSize)
            throws ChangeSetContentTooLargeException, SourceException {
        if (checkSize) {
            checkSize();
        }
        List<CrucibleChangeSet> changeSets = new ArrayList<CrucibleChangeSet>();
        // Changesets come back in the order they were added.
        for (ChangeSetPair pair : pairs) {
            // Each source is looked up again here, so a repository that became unavailable after
            // its pair was added throws SourceException now.
            changeSets.add(source(pair.getRepository()).getChangeSet(pair.getCsid(), !checkSize));
        }
        return changeSets;
    }
}
