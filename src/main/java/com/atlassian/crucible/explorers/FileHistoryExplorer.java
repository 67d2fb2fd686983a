package com.atlassian.crucible.explorers;

/**
 * The history of a file of a source, as the pages browse it.
 */
public interface FileHistoryExplorer {
}
