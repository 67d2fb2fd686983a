package com.evbevex.fisheye;

import java.io.File;

/**
 * Helpers of the tests.
 */
public class FisheyeTestUtil {
    /** The system's folder of temporary files. */
    public static File getTmpDir() {
        // The JVM always defines java.io.tmpdir, so this never gets a null path.
        return new File(System.getProperty("java.io.tmpdir"));
    }
}
