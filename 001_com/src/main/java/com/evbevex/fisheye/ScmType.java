package com.evbevex.fisheye;

/**
 * The kinds of repository FishEye reads.
 */
public enum ScmType {
    SVN, CVS, PERFORCE, GIT, HG, CLEARCASE
}
