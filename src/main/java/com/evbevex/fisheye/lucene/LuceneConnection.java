/*
 * Gives callers scoped access to indexes stored as subfolders of a base folder, each named by its
 * index's toString in lower case. withWriter opens a writer, runs the action, commits and closes
 * it. withIndexSearcher opens a reader per call and first creates an empty index if none exists.
 * Index versions and other settings live in index.properties in the base folder; the file is
 * reread on every get and rewritten whole on every set. The single-argument constructor instead
 * wraps an object handed back by get and sets no base folder.
 */
package com.evbevex.fisheye.lucene;

import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.rep.DbException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * A connection to a set of Lucene indexes: an object holding open indexes, or indexes named by an enum, each a
 * folder of a base folder, with the properties of the set (index versions, ...) in the base folder.
 */
public class LuceneConnection<T> {
    public static final Version VERSION = Version.LUCENE_36;
    private static final String PROPERTIES = "index.properties";

    /** Work with a writer of an index, committed when it returns. */
    public interface WriterAction<R> {
        R perform(IndexWriter writer) throws IOException, DbException;
    }

    /** Work with a searcher of an index. */
    public interface IndexSearcherAction<R> {
        R perform(IndexSearcher searcher) throws IOException, DbException;
    }

    private final T indexes;
    private final File baseDir;
    private final Analyzer analyzer;

    public LuceneConnection(T indexes) {
        this.indexes = indexes;
        this.baseDir = null;
        this.analyzer = null;
    }

    public LuceneConnection(File baseDir, Analyzer analyzer, T[] indexes) {
        this.indexes = null;
        this.baseDir = baseDir;
        this.analyzer = analyzer;
    }

    public T get() {
        return indexes;
    }

    private File dir(T index) {
        // An index whose toString is "Content" maps to the folder "content" under baseDir.
        return new File(baseDir, index.toString().toLowerCase());
    }

    /**
     * Synchronized together with recreateIndex and the property methods on this connection. The
     * writer is closed in finally even when the action throws.
     */
    public synchronized <R> R withWriter(T index, WriterAction<R> action) throws IOException, DbException {
        IndexWriter writer = new IndexWriter(FSDirectory.open(dir(index)), new IndexWriterConfig(VERSION, analyzer));
        try {
            R result = action.perform(writer);
            writer.commit();
            return result;
        } finally {
            writer.close();
        }
    }

    public <R> R withIndexSearcher(T index, IndexSearcherAction<R> action) throws DbException {
        try {
            // A missing index is created empty first, so searching an index that was never written
            // yields no hits instead of failing to open.
            if (!IndexReader.indexExists(FSDirectory.open(dir(index)))) {
                recreateIndex(index);
            }
            IndexReader reader = IndexReader.open(FSDirectory.open(dir(index)));
            try {
                return action.perform(new IndexSearcher(reader));
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // IOExceptions from creating, opening or running the action are wrapped with the
            // folder path. DbExceptions from recreateIndex or the action pass through unchanged.
            throw new DbException("Could not search " + dir(index), e);
        }
    }

    /** Makes the index empty. */
    public synchronized void recreateIndex(T index) throws DbException {
        // Deleting the folder first removes any old files. Opening with OpenMode.CREATE then
        // writes a fresh index, and closing it at once leaves it empty on disk.
        IOHelper.recursiveDelete(dir(index), 10, true);
        try {
            new IndexWriter(FSDirectory.open(dir(index)), new IndexWriterConfig(VERSION, analyzer)
                    .setOpenMode(IndexWriterConfig.OpenMode.CREATE)).close();
        } catch (IOException e) {
            throw new DbException("Could not create " + dir(index), e);
        }
    }

    /** Whether the index is of the version given (and exists). */
    public boolean checkIndexVersionIsCurrent(String version, T index) throws IOException {
        // The key is "version." plus the index's toString, so an index printing as X is looked up
        // as "version.X". Both a matching recorded version and an index on disk are required, so a
        // deleted folder counts as out of date.
        return version.equals(getProperty("version." + index)) && IndexReader.indexExists(FSDirectory.open(dir(index)));
    }

    public void updateIndexVersion(String version, T index) throws IOException {
        setProperty("version." + index, version);
    }

    public synchronized String getProperty(String name) throws IOException {
        return properties().getProperty(name);
    }

    public synchronized void setProperty(String name, String value) throws IOException {
        // Reads the whole file, changes one key and stores every key back, so other properties
        // survive. mkdirs makes sure the base folder exists before the file is written.
        Properties properties = properties();
        properties.setProperty(name, value);
        baseDir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(baseDir, PROPERTIES))) {
            properties.store(out, null);
        }
    }

    public synchronized void resetProperties() {
        // After this, getProperty returns null for every name until one is set again, so
        // checkIndexVersionIsCurrent returns false for every index.
        new File(baseDir, PROPERTIES).delete();
    }

    private Properties properties() throws IOException {
        Properties properties = new Properties();
        File file = new File(baseDir, PROPERTIES);
        // With no file, the Properties stay empty and every name reads as null.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    /** Removes the write locks a crash left. */
    public void killLuceneLocks() {
        // listFiles returns null when the base folder is missing or unreadable; that case is
        // skipped.
        File[] dirs = baseDir.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                // Plain files and folders without a lock are unaffected, since deleting a path
                // that doesn't exist just returns false.
                new File(dir, IndexWriter.WRITE_LOCK_NAME).delete();
            }
        }
    }

    /** Writers and searchers are closed after each use; nothing stays open. */
    public void close() {
    }
}
