/*
 * Holds the source factory and effective-user provider once and passes them to each helper it
 * makes. Each new helper starts with no pairs and a zero revision count.
 */
package com.atlassian.crucible.explorers;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.evbevex.crucible.revision.source.SourceFactory;

/**
 * Makes the helpers that gather changesets for reviews.
 */
public class CrucibleChangeSetsHelperFactory {
    private final SourceFactory sourceFactory;
    private final EffectiveUserProvider effectiveUserProvider;

    public CrucibleChangeSetsHelperFactory(SourceFactory sourceFactory, EffectiveUserProvider effectiveUserProvider) {
        this.sourceFactory = sourceFactory;
        this.effectiveUserProvider = effectiveUserProvider;
    }

    /**
     * A new helper on each call, because a helper keeps adding to its pairs and count.
     */
    public CrucibleChangeSetsHelper createCrucibleChangeSetsHelper() {
        return new CrucibleChangeSetsHelper(sourceFactory, effectiveUserProvider);
    }
}
