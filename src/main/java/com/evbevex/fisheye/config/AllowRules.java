package com.evbevex.fisheye.config;

import com.evbevex.fisheye.util.AntGlob;

import java.util.List;

/**
 * The trees a repository's scan includes and the patterns it leaves out.
 */
public class AllowRules {
    private final List<IncludeTree> includes;
    private final List<AntGlob> excludes;

    /**
     * Keeps the lists it is given, not copies, so later changes to them show here.
     */
    public AllowRules(List<IncludeTree> includes, List<AntGlob> excludes) {
        this.includes = includes;
        this.excludes = excludes;
    }
}
