package com.evbevex.fisheye;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A path within a repository: its names without leading or trailing slash, "" for the root. A path that
 * starts with ".." lies above the repository's base.
 */
public class Path implements Comparable<Path> {
    public static final Path ROOT = new Path("");

    private final String[] names;

    public Path(String path) {
        List<String> parts = new ArrayList<String>();
        for (String name : path.split("/")) {
            if (!name.isEmpty() && !name.equals(".")) {
                parts.add(name);
            }
        }
        names = parts.toArray(new String[0]);
    }

    /** The path of a name (or relative path) below a directory. */
    public Path(Path dir, String child) {
        this(dir.getPath() + "/" + child);
    }

    /** A path below a directory given as text. */
    public Path(String dir, Path child) {
        this(dir + "/" + child.getPath());
    }

    private Path(String[] names) {
        this.names = names;
    }

    public String getPath() {
        return String.join("/", names);
    }

    /** The path as part of a URL: each name URL-encoded, joined by "/". */
    public String getAsUrl() {
        StringBuilder url = new StringBuilder();
        for (String name : names) {
            try {
                url.append(url.length() == 0 ? "" : "/").append(java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return url.toString();
    }

    public boolean isRoot() {
        return names.length == 0;
    }

    /** The last name, "" for the root. */
    public String getName() {
        return names.length == 0 ? "" : names[names.length - 1];
    }

    /** The parent directory (the root for a top-level path and for the root itself). */
    public Path getParent() {
        return names.length == 0 ? this : new Path(Arrays.copyOf(names, names.length - 1));
    }

    /** The path without its first name. */
    public Path getTailPath() {
        return names.length == 0 ? this : new Path(Arrays.copyOfRange(names, 1, names.length));
    }

    /** The path without its first count names. */
    public Path trimFirst(int count) {
        return new Path(Arrays.copyOfRange(names, Math.min(count, names.length), names.length));
    }

    /** The path without its last name. */
    public Path trimLast() {
        return isRoot() ? this : getParent();
    }

    /** The i-th name from the top, "" when the path has fewer names. */
    public String getComponent(int i) {
        return i < names.length ? names[i] : "";
    }

    public int numComponents() {
        return names.length;
    }

    /** The root, then each ancestor down to this path itself. */
    public Path[] getPathComponents() {
        Path[] paths = new Path[names.length + 1];
        for (int i = 0; i <= names.length; i++) {
            paths[i] = new Path(Arrays.copyOf(names, i));
        }
        return paths;
    }

    /** Whether this path is an ancestor of (or the same as) other. */
    public boolean isAncestor(Path other) {
        if (names.length > other.names.length) {
            return false;
        }
        for (int i = 0; i < names.length; i++) {
            if (!names[i].equals(other.names[i])) {
                return false;
            }
        }
        return true;
    }

    /** Whether the path lies above the repository's base (starts with ".."). */
    public boolean isAbove() {
        return names.length > 0 && names[0].equals("..");
    }

    @Override
    public int compareTo(Path o) {
        return getPath().compareTo(o.getPath());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && Arrays.equals(names, ((Path) o).names);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(names);
    }

    @Override
    public String toString() {
        return getPath();
    }
}
