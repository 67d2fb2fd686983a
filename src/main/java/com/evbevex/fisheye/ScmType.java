package com.evbevex.fisheye;

/**
 * The kinds of repository FishEye reads.
 */
public enum ScmType {
    SVN, CVS, PERFORCE, GIT, HG, CLEARCASE;

    /** Whether the repository is a distributed one (git, Mercurial). */
    public boolean isDvcs() {
        return this == GIT || this == HG;
    }
}
