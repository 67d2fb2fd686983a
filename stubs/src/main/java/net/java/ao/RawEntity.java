package net.java.ao;

/**
 * Stand-in for the Active Objects library's entity: a row of a plugin's table, written back by save().
 */
public interface RawEntity<K> {
    void save();
}
