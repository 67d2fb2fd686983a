package com.evbevex.fisheye.web;

/**
 * The point in a repository's history a page looks at: a branch or tag, or the latest (null).
 */
public class WaybackSpec {
    private final String branchOrTag;

    public WaybackSpec(String branchOrTag) {
        this.branchOrTag = branchOrTag;
    }

    public String getBranchOrTag() {
        return branchOrTag;
    }
}
