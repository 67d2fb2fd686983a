package com.atlassian.crucible.spi.data;

/**
 * Where a patch is anchored: a repository, the path in it the patch applies to, and how many leading path parts of the patch are dropped.
 */
public class AnchorData {
    private final String anchorRepository;
    private final String anchorPath;
    private final Integer stripCount;

    /**
     * stripCount is boxed and may be null. A count of 1 turns a/src/X.java into src/X.java.
     */
    public AnchorData(String anchorRepository, String anchorPath, Integer stripCount) {
        this.anchorRepository = anchorRepository;
        this.anchorPath = anchorPath;
        this.stripCount = stripCount;
    }

    public String getAnchorRepository() {
        return anchorRepository;
    }

    public String getAnchorPath() {
        return anchorPath;
    }

    public Integer getStripCount() {
        return stripCount;
    }
}
