/*
 * Decodes a whole file as UTF-16LE text, reading its bytes from the start through the
 * position-based stream it wraps.
 */
package com.evbevex.fisheye.io;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Text in UTF-16LE read from any character position.
 */
public class Utf16ERandomAccessIoStream implements Closeable {
    public static final Charset UTF_16LE = StandardCharsets.UTF_16LE;

    private final BufferedRandomAccessInputStream in;

    public Utf16ERandomAccessIoStream(BufferedRandomAccessInputStream in) {
        this.in = in;
    }

    /** All the text. */
    public String readAll() throws IOException {
        // The length is cast to int, so the file has to fit in one array.
        byte[] bytes = new byte[(int) in.length()];
        in.seek(0);
        int n = 0;
        // read may return fewer bytes than asked, so the loop goes on until the array is full or
        // the end of the file is reached.
        while (n < bytes.length) {
            int r = in.read(bytes, n, bytes.length - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        // Only the n bytes read are decoded. An odd trailing byte becomes a replacement character.
        return new String(bytes, 0, n, UTF_16LE);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
