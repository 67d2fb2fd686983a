/*
 * Reads a file opened read-only from any position, by passing each call straight to a
 * RandomAccessFile, with no buffer of its own.
 */
package com.evbevex.fisheye.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a file from any position.
 */
public class BufferedRandomAccessInputStream implements Closeable {
    private final RandomAccessFile file;

    public BufferedRandomAccessInputStream(File file) throws IOException {
        // Opening fails with an IOException if the file is missing or unreadable.
        this.file = new RandomAccessFile(file, "r");
    }

    public long length() throws IOException {
        return file.length();
    }

    public void seek(long position) throws IOException {
        file.seek(position);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Like RandomAccessFile.read: it may return fewer bytes than asked, and -1 at the end of
        // the file.
        return file.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
