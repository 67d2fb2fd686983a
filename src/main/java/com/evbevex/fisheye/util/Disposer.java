/*
 * Collects temporary files and Closeables for cleanup at the end of a unit of work on one thread.
 * Each thread's current disposer lives in a ThreadLocal. pushThreadInstance saves the current
 * disposer on a per-thread stack and installs a fresh one. popThreadInstance disposes of the
 * current disposer and restores the saved one, so pushes and pops must pair on the same thread.
 */
package com.evbevex.fisheye.util;

import com.evbevex.fisheye.io.IOHelper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The temporary files and open readers of the current thread's request, removed and closed by dispose().
 */
public class Disposer {
    private static final ThreadLocal<Disposer> INSTANCE = ThreadLocal.withInitial(Disposer::new);

    private final List<File> files = new ArrayList<File>();
    private final List<Closeable> closeables = new ArrayList<Closeable>();

    private static final ThreadLocal<java.util.Deque<Disposer>> OUTER = ThreadLocal.withInitial(java.util.ArrayDeque::new);

    /** Gives the thread a fresh disposer until popThreadInstance, which disposes of it. */
    public static void pushThreadInstance() {
        OUTER.get().push(INSTANCE.get());
        INSTANCE.set(new Disposer());
    }

    public static void popThreadInstance() {
        INSTANCE.get().dispose();
        // When nothing was pushed, a new disposer takes the place of the one just disposed.
        INSTANCE.set(OUTER.get().isEmpty() ? new Disposer() : OUTER.get().pop());
    }

    public static Disposer threadInstance() {
        return INSTANCE.get();
    }

    public File newDisposedTmpFile() throws IOException {
        File file = File.createTempFile("fisheye", ".tmp");
        file.deleteOnExit();
        files.add(file);
        return file;
    }

    public void add(Closeable closeable) {
        closeables.add(closeable);
    }

    public void dispose() {
        // Closeables are closed before the files are deleted, so a reader open on a temporary file
        // is shut before its file goes.
        IOHelper.close(closeables.toArray(new Closeable[0]));
        closeables.clear();
        for (File file : files) {
            file.delete();
        }
        files.clear();
    }
}
