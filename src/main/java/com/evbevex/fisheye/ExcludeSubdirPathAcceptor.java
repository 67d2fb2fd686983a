/*
 * Rejects a path equal to an excluded folder or lying below it, and accepts every other path; one
 * trailing slash is stripped from each folder.
 */
package com.evbevex.fisheye;

/**
 * Accepts every path except the given folders and what lies below them.
 */
public class ExcludeSubdirPathAcceptor implements PathAcceptor {
    private final String[] excluded;

    public ExcludeSubdirPathAcceptor(String... subdirs) {
        excluded = new String[subdirs.length];
        for (int i = 0; i < subdirs.length; i++) {
            excluded[i] = subdirs[i].endsWith("/") ? subdirs[i].substring(0, subdirs[i].length() - 1) : subdirs[i];
        }
    }

    public boolean accept(String path) {
        for (String dir : excluded) {
            // For example, "lib/" excludes "lib" and "lib/a.jar" but not "library".
            if (path.equals(dir) || path.startsWith(dir + "/")) {
                return false;
            }
        }
        return true;
    }
}
