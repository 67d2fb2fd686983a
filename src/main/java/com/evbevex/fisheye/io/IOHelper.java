/*
 * Static helpers for files and streams. They close several Closeables without throwing, compare
 * files by canonical path, and delete directories up to a depth limit. They also copy whole
 * contents between files, readers, strings and charsets. Every copy holds the full content in
 * memory at once.
 */
package com.evbevex.fisheye.io;

import com.evbevex.fisheye.logging.Logs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class IOHelper {

    public static void close(Closeable... cs) {
        // Nulls are skipped, and a failing close is only logged, so every later Closeable is still
        // closed.
        for (Closeable c : cs) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                    Logs.APP_LOG.debug("problem closing " + c, e);
                }
            }
        }
    }

    public static boolean isSameFile(File a, File b) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links, so two different paths to one file
        // compare equal.
        return a.getCanonicalFile().equals(b.getCanonicalFile());
    }

    /**
     * Deletes the contents of dir, at most maxDepth levels down, and dir itself when deleteSelf is set.
     */
    public static boolean recursiveDelete(File dir, int maxDepth, boolean deleteSelf) {
        boolean ok = true;
        // listFiles returns null when dir is not a directory or cannot be listed; then only dir
        // itself is considered.
        File[] children = dir.listFiles();
        if (children != null && maxDepth > 0) {
            for (File child : children) {
                // ok collects failures without stopping, so the remaining children are still
                // tried. Example: with maxDepth 1, files directly in dir are deleted, while
                // subdirectories are entered with depth 0 and removed only if they are already
                // empty.
                ok &= child.isDirectory() ? recursiveDelete(child, maxDepth - 1, true) : child.delete();
            }
        }
        // dir.delete is tried even when a child failed; a directory that is not empty fails to
        // delete, and the result is then false.
        return deleteSelf ? dir.delete() && ok : ok;
    }

    public static boolean recursiveDelete(File dir, int maxDepth) {
        return recursiveDelete(dir, maxDepth, true);
    }

    public static boolean deleteFile(File file) {
        // True when the file is already absent.
        return !file.exists() || file.delete();
    }

    /** Writes the text of a file in one encoding to another file in another. */
    public static void translateEncodings(File in, Charset from, File out, Charset to) throws IOException {
        // Text that cannot be mapped into the target charset is replaced, as String.getBytes does,
        // not reported.
        Files.write(out.toPath(), new String(Files.readAllBytes(in.toPath()), from).getBytes(to));
    }

    public static String copyReaderToString(Reader in) throws IOException {
        StringWriter out = new StringWriter();
        try {
            char[] buf = new char[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            // The reader is closed even when reading fails; a failure in closing is only logged.
            close(in);
        }
        return out.toString();
    }

    public static void copy(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Writes the text to the file in the character set. */
    public static void copyCharSequenceToFile(CharSequence text, Charset charset, File file) throws IOException {
        // Files.write creates the file or truncates it.
        Files.write(file.toPath(), text.toString().getBytes(charset));
    }
}
