package com.evbevex.fisheye.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads the lines of a text in turn, knowing which line comes next (from 0).
 */
public interface IndexedLineReader extends Closeable {
    /** @return the next line with its line end, null at the end */
    String readline() throws IOException;

    /** @return the number of the line the next {@link #readline()} returns */
    int getLineNumber();

    int getLineCount() throws IOException;
}
