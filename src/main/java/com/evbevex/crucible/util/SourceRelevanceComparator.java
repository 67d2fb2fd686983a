package com.evbevex.crucible.util;

import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.revision.source.Source;

import java.util.Comparator;
import java.util.Set;

/**
 * Orders the sources a patch is tried against: the primary one first, then those the user visited lately, then
 * by name.
 */
public class SourceRelevanceComparator implements Comparator<Source> {
    private final Patch patch;
    private final Source primary;
    private final Set<String> recentRepositories;

    public SourceRelevanceComparator(Patch patch, Source primary, Set<String> recentRepositories) {
        this.patch = patch;
        this.primary = primary;
        this.recentRepositories = recentRepositories;
    }

    @Override
    public int compare(Source a, Source b) {
        int rank = Integer.compare(rank(a), rank(b));
        return rank != 0 ? rank : a.getName().compareTo(b.getName());
    }

    private int rank(Source source) {
        if (primary != null && primary.getName().equals(source.getName())) {
            return 0;
        }
        return recentRepositories.contains(source.getName()) ? 1 : 2;
    }
}
