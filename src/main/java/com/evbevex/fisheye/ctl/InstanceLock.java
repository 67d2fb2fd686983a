package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * The lock of an instance (var/instance.lock of FISHEYE_INST): the running server holds it, so a command that
 * must not run beside the server (restore) finds out that it runs.
 */
public class InstanceLock {
    private final RandomAccessFile file;
    private final FileLock lock;

    private InstanceLock(RandomAccessFile file, FileLock lock) {
        this.file = file;
        this.lock = lock;
    }

    /** The lock of this instance, or null when another process (or this one) holds it. */
    public static InstanceLock acquireLock() throws IOException {
        File lockFile = new File(AppConfig.getVarDir(), "instance.lock");
        // The parent is made so that a new instance without a var folder can still open the file.
        lockFile.getParentFile().mkdirs();
        RandomAccessFile file = new RandomAccessFile(lockFile, "rw");
        FileLock lock;
        try {
            // tryLock gives null when another process holds the lock. OverlappingFileLockException
            // means this JVM already holds it. Both end as null below.
            lock = file.getChannel().tryLock();
        } catch (OverlappingFileLockException e) {
            lock = null;
        }
        if (lock == null) {
            // Closed so that a failed attempt leaves no open file behind.
            file.close();
            return null;
        }
        return new InstanceLock(file, lock);
    }

    public void release() {
        try {
            lock.release();
            file.close();
        } catch (IOException e) {
            // the lock goes with the file
        }
    }
}
