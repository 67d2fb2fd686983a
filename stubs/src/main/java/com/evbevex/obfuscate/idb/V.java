// Stand-in for the obfuscated embedded store com.evbevex.obfuscate.idb, written from its callers
// (CommonRevInfoDAO, BaseRevisionCache, InfinityDbUtil, Svn2Scanner). Not the maker's code.
package com.evbevex.obfuscate.idb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.TreeSet;

/**
 * The database: a sorted set of items held in memory (a TreeSet ordered by {@link y#ORDER}) and kept
 * in one file, which is read when the database is opened and written again on commit and when it is
 * closed; rollback reads the file back. A database made by {@link #a()} has no file.
 */
public final class V extends ac {
    private static final int MAGIC = 0x49444231; // "IDB1"

    private final File file;
    private final boolean readOnly;
    private final TreeSet<Object[]> items = new TreeSet<>(y.ORDER);
    private boolean closed;
    private boolean dirty;

    private V(File file, boolean readOnly) {
        this.file = file;
        this.readOnly = readOnly;
    }

    /** Prints the store's licensing message to standard out. */
    public static void v() {
        System.out.println("Item store: a stand-in for the embedded database, kept in memory and saved to its file.");
        System.out.println("No licence is needed.");
    }

    /**
     * Opens the database kept in the named file, reading its items. When the file does not exist a
     * writable database creates it at once (empty); its parent directory must exist.
     */
    public static V b(String fileName, boolean readOnly) throws IOException {
        V db = new V(new File(fileName), readOnly);
        if (db.file.isFile()) {
            db.load();
        } else if (readOnly) {
            throw new FileNotFoundException("no database file " + db.file);
        } else {
            db.save();
        }
        return db;
    }

    /** A database kept only in memory (query results, scratch spaces). */
    public static V a() {
        return new V(null, false);
    }

    /** Writes the items changed since the last commit to the file. */
    public synchronized void commit() throws IOException {
        if (file != null && !readOnly && !closed) {
            save();
        }
        dirty = false;
    }

    /** Drops the changes since the last commit, reading the file back. */
    public synchronized void rollback() throws IOException {
        if (file != null && dirty && !closed) {
            items.clear();
            load();
        }
        dirty = false;
    }

    /** Whether items changed since the last commit. */
    public synchronized boolean isDirty() {
        return dirty;
    }

    public synchronized boolean isOpen() {
        return !closed;
    }

    /** Closes the database, writing its items to its file first unless it was opened read-only. */
    public synchronized void d() throws IOException {
        if (closed) {
            return;
        }
        if (!readOnly && file != null) {
            save();
        }
        closed = true;
        items.clear();
    }

    @Override
    public synchronized boolean a(y cu, int prefixLength) throws IOException {
        Object[] key = key(cu, prefixLength);
        return found(cu, key, prefixLength, items.higher(key));
    }

    @Override
    public synchronized boolean c(y cu, int prefixLength) throws IOException {
        Object[] key = key(cu, prefixLength);
        return found(cu, key, prefixLength, items.lower(key));
    }

    @Override
    public synchronized boolean a_(y cu) throws IOException {
        return items.contains(key(cu, 0));
    }

    @Override
    public synchronized void b(y cu) throws IOException {
        Object[] item = key(cu, 0);
        writable();
        y.checkStorable(item);
        dirty |= items.add(item);
    }

    @Override
    public synchronized void c(y cu) throws IOException {
        Object[] item = key(cu, 0);
        writable();
        dirty |= items.remove(item);
    }

    @Override
    public String toString() {
        return "item store " + file;
    }

    private Object[] key(y cu, int prefixLength) throws IOException {
        if (closed) {
            throw new IOException("database closed: " + file);
        }
        if (prefixLength < 0 || prefixLength > cu.e()) {
            throw new IllegalArgumentException("prefix length " + prefixLength + " outside 0.." + cu.e());
        }
        return cu.item();
    }

    private static boolean found(y cu, Object[] key, int prefixLength, Object[] item) {
        if (item == null || !y.startsWith(item, key, prefixLength)) {
            return false;
        }
        cu.load(item, 0);
        return true;
    }

    private void writable() throws IOException {
        if (readOnly) {
            throw new IOException("database opened read-only: " + file);
        }
    }

    private void load() throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("not an item store file: " + file);
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                items.add(y.read(in));
            }
        }
    }

    /** Writes all items to a temporary file beside the database file, then moves it into place. */
    private void save() throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeInt(MAGIC);
            out.writeInt(items.size());
            for (Object[] item : items) {
                y.write(out, item);
            }
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
