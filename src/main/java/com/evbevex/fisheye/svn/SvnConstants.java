package com.evbevex.fisheye.svn;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Names SVN gives things.
 */
public class SvnConstants {
    /** The revision properties FishEye reads of each revision. */
    public static final Set<String> STD_REVPROPS = ImmutableSet.of("svn:author", "svn:date", "svn:log");
}
