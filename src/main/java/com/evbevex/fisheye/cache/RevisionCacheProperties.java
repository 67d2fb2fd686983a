/*
 * Records the cache format version in a properties file under the key cache.version and keeps the
 * file together with its Properties.
 */
package com.evbevex.fisheye.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The properties of a repository's cache (cache.properties): the cache format version it was made with.
 */
public class RevisionCacheProperties {
    private static final String VERSION = "cache.version";

    private final File file;
    private final Properties properties;

    private RevisionCacheProperties(File file, Properties properties) {
        this.file = file;
        this.properties = properties;
    }

    public static RevisionCacheProperties createNew(File file, int version) throws IOException {
        Properties properties = new Properties();
        properties.setProperty(VERSION, Integer.toString(version));
        // FileOutputStream replaces any existing file; try-with-resources closes the stream even
        // when store fails, and the IOException then reaches the caller with no object made.
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "FishEye repository cache");
        }
        return new RevisionCacheProperties(file, properties);
    }
}
