/*
 * Closes a resource, ignoring a null one and swallowing any exception its close throws.
 */
package com.evbevex.fisheye.util;

public class JDBCHelper {

    public static void closeQuietly(AutoCloseable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }
}
