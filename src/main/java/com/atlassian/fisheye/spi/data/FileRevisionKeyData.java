package com.atlassian.fisheye.spi.data;

/**
 * A file revision named by its path and revision.
 */
public class FileRevisionKeyData {
    private final String path;
    private final String rev;

    /**
     * A path plus a revision names one file revision; neither is checked for null.
     */
    public FileRevisionKeyData(String path, String rev) {
        this.path = path;
        this.rev = rev;
    }

    public String getPath() {
        return path;
    }

    public String getRev() {
        return rev;
    }
}
