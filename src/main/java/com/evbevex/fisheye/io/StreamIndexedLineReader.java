/*
 * Reads the whole text on first use and splits it into lines. Those lines then answer getLine,
 * getLineCount and readline, which steps forward through them with next as its position.
 */
package com.evbevex.fisheye.io;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The lines of a text, by number (from 0).
 */
public class StreamIndexedLineReader implements IndexedLineReader {
    private final Utf16ERandomAccessIoStream in;
    private final String name;
    /**
     * Null until lines() first runs; after that the text is not read again.
     */
    private List<String> lines;
    private int next;

    public StreamIndexedLineReader(Utf16ERandomAccessIoStream in) {
        this(in, "text");
    }

    public StreamIndexedLineReader(Utf16ERandomAccessIoStream in, String name) {
        this.in = in;
        this.name = name;
    }

    @Override
    public int getLineCount() throws IOException {
        return lines().size();
    }

    public String getLine(int index) throws IOException {
        return lines().get(index);
    }

    @Override
    public String readline() throws IOException {
        // Returns the line with "\n" appended, even if it ended with "\r\n" in the text; the last
        // line gets "\n" too, whether or not the text ended with one.
        return next < lines().size() ? lines().get(next++) + "\n" : null;
    }

    @Override
    public int getLineNumber() {
        return next;
    }

    private List<String> lines() throws IOException {
        if (lines == null) {
            String text = in.readAll();
            // Splits on "\n" or "\r\n"; a lone "\r" stays inside its line. Limit -1 keeps trailing
            // empty strings, and empty text gives no lines at all rather than one empty line.
            lines = text.isEmpty() ? Arrays.<String>asList() : Arrays.asList(text.split("\\r?\\n", -1));
            if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
                // Drops the single empty string a final line end produces. Example: "a\nb\n"
                // splits to [a, b, ""] and becomes [a, b]; "a\n\n" becomes [a, ""].
                lines = lines.subList(0, lines.size() - 1);
            }
        }
        return lines;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    @Override
    public String toString() {
        return name;
    }
}
