package com.evbevex.crucible.util;

/**
 * Builds HQL where clauses.
 */
public class HqlUtil {
    /**
     * @return the where clause so far (null for none) with the condition joined on by the operator
     */
    public static String whereBuilder(String where, String condition, String operator) {
        // For example, (null, "a = 1", "and") gives " where a = 1". Passing that back with "b = 2"
        // gives " where a = 1 and b = 2".
        return where == null ? " where " + condition : where + " " + operator + " " + condition;
    }
}
