/*
 * Extracts a zip stream into a directory. Entries whose path would land outside that directory are
 * refused, and existing files are overwritten only when asked.
 */
package com.evbevex.fisheye.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipHelper {

    /**
     * Extracts the zip read from in into destDir and returns the number of files written.
     */
    public static int unzip(InputStream in, File destDir, boolean overwrite) throws IOException {
        int count = 0;
        // The trailing separator keeps a sibling such as "/a/dest2/x" from passing as a child of
        // "/a/dest".
        String root = destDir.getCanonicalPath() + File.separator;
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry entry; (entry = zin.getNextEntry()) != null; ) {
            File target = new File(destDir, entry.getName());
            // Canonical paths resolve "..": an entry named "../x" gives a path outside root and
            // stops the extraction with an IOException, and files already written stay in place.
            if (!target.getCanonicalPath().startsWith(root)) {
                throw new IOException("Zip entry outside of target directory: " + entry.getName());
            }
            if (entry.isDirectory()) {
                target.mkdirs();
            } else if (overwrite || !target.exists()) {
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    // zin.read returns -1 at the end of the current entry, not of the whole zip.
                    while ((n = zin.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    // Only the output file is closed here; zin and in are left open for the
                    // caller.
                    IOHelper.close(out);
                }
                count++;
            }
        }
        return count;
    }
}
