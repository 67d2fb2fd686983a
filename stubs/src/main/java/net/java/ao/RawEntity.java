// Stand-in for the Active Objects library's entity: a row of a plugin's table, written back by save().
package net.java.ao;

public interface RawEntity<K> {
    /**
     * Declares only save(), unlike Active Objects' RawEntity, which also declares
     * getEntityManager() and getEntityType().
     */
    void save();
}
