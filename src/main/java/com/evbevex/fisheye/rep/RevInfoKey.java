/*
 * Identifies one revision of one file by path and revision string, for use as a sorted or hashed
 * key. Equality, hashing and ordering all use both fields, so when sorted, the keys for one path
 * sit together.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;

import java.util.Objects;

/**
 * Names a file revision: its path and revision.
 */
public class RevInfoKey implements Comparable<RevInfoKey> {
    private final Path path;
    private final String rev;

    public RevInfoKey(Path path, String rev) {
        this.path = path;
        this.rev = rev;
    }

    public Path getPath() {
        return path;
    }

    public String getRev() {
        return rev;
    }

    @Override
    public int compareTo(RevInfoKey o) {
        int c = path.compareTo(o.path);
        // Revisions are compared as plain strings, so for the same path "10" sorts before "9".
        return c != 0 ? c : rev.compareTo(o.rev);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RevInfoKey && path.equals(((RevInfoKey) o).path) && Objects.equals(rev, ((RevInfoKey) o).rev);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, rev);
    }

    @Override
    public String toString() {
        return path + "@" + rev;
    }
}
