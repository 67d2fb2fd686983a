package com.atlassian.crucible.explorers;

/**
 * The changes of a path of a source, as the pages browse them.
 */
public interface ChangelogExplorer {
}
