/*
 * A repository tag identified only by its name; equality, hashing and ordering all use the name,
 * with names sorted as plain strings.
 */
package com.evbevex.fisheye.rep;

/**
 * A tag of a repository.
 */
public class Tag implements Comparable<Tag> {
    private final String name;

    public Tag(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Tag o) {
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tag && name.equals(((Tag) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
