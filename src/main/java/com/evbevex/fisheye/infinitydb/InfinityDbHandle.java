/*
 * Keeps one cache store open on a file, creating the file first if needed. It hands the store out
 * through get and forwards commit and rollback to it. Once close has run, the field is null: get
 * throws, isOpen and isDirty answer false, and a second close does nothing.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idb.V;
import com.evbevex.obfuscate.idb.ac;

import java.io.File;
import java.io.IOException;

/**
 * The open item store of one repository cache (its data file), with commit and rollback of the changes
 * made since the last commit.
 */
public class InfinityDbHandle {
    private final File file;
    /**
     * Not final, because close sets it to null, and every other check relies on that.
     */
    private V db;

    public InfinityDbHandle(File file) {
        this.file = file;
        try {
            InfinityDbUtil.createIfNeccessary(file);
            db = V.b(file.getAbsolutePath(), false);
        } catch (IOException e) {
            // Wraps the IOException in a DbException, which needs no throws clause. A failed open
            // yields no handle at all.
            throw new DbException("Unable to open the cache store " + file, e);
        }
    }

    public ac get() {
        if (db == null) {
            throw new DbException("The cache store " + file + " is closed");
        }
        return db;
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    public boolean isDirty() {
        return db != null && db.isDirty();
    }

    public void commit() throws IOException {
        // commit and rollback do not check for null, so after close they throw
        // NullPointerException; call them only while isOpen is true.
        db.commit();
    }

    public void rollback() throws IOException {
        db.rollback();
    }

    public void close() {
        if (db != null) {
            try {
                db.d();
            } catch (IOException e) {
                throw new DbException("Unable to close the cache store " + file, e);
            } finally {
                // Cleared in finally, so even a failed close leaves the handle closed.
                db = null;
            }
        }
    }
}
