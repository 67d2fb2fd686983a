package com.evbevex.fisheye.rep;

import java.io.File;

/**
 * The folder of temporary files holding the added and removed text of the diffs being indexed.
 */
public class DiffTextCache {
    private final File dir;

    public DiffTextCache(File dir) {
        this.dir = dir;
    }

    public File getDir() {
        return dir;
    }

    public void deleteFile(File file) {
        // A file that cannot be deleted now is marked for removal when the JVM exits instead of
        // failing the caller.
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }
}
