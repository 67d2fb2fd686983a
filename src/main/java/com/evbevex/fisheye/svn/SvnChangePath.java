/*
 * Wraps a javahl ChangePath and passes each getter through to it.
 */
package com.evbevex.fisheye.svn;

import org.apache.subversion.javahl.types.ChangePath;
import org.apache.subversion.javahl.types.NodeKind;

/**
 * A path a revision changed, as svn log reports it (absolute within the repository).
 */
public class SvnChangePath {
    /**
     * Each getter reads this object at call time; no value is copied when the wrapper is made.
     */
    private final ChangePath changePath;

    public SvnChangePath(ChangePath changePath) {
        this.changePath = changePath;
    }

    public String getPath() {
        return changePath.getPath();
    }

    public String getCopySrcPath() {
        return changePath.getCopySrcPath();
    }

    public long getCopySrcRevision() {
        return changePath.getCopySrcRevision();
    }

    public ChangePath.Action getAction() {
        return changePath.getAction();
    }

    public NodeKind getNodeKind() {
        return changePath.getNodeKind();
    }
}
