package com.atlassian.fisheye.spi.admin.data;

/**
 * How a repository indexed from the middle of its history brings in the tree before its start revision.
 */
public enum ImportMode {
    /**
     * NO_IMPORT leaves out the earlier tree; the other two differ only in whether tags come too.
     */
    IMPORT_WITH_TAGS, IMPORT_WITHOUT_TAGS, NO_IMPORT
}
