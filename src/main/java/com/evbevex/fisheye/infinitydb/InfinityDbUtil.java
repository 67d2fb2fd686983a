package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.obfuscate.idb.I;
import com.evbevex.obfuscate.idb.V;
import com.evbevex.obfuscate.idb.ac;
import com.evbevex.obfuscate.idb.y;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public class InfinityDbUtil {


    // The database prints its licensing message to standard out; capture it and
    // send it to the application log instead.
    public static void logLicensingMessage() {
        // The original stream is kept so the finally block can restore it; otherwise all later
        // output would go into this buffer.
        final PrintStream sysOut = System.out;
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            System.setOut(new PrintStream(bos));
            V.v();
            // Decoding uses the platform default charset, the same default the PrintStream used to
            // encode the bytes.
            final String licensing = new String(bos.toByteArray());
            // Each printed line becomes its own log entry; an empty capture still yields one empty
            // entry.
            for (final String line : licensing.split(System.getProperty("line.separator"))) {
                Logs.APP_LOG.info(line);
            }
        } finally {
            // Runs even if V.v() throws, so standard out is always put back.
            System.setOut(sysOut);
        }
    }

    /**
     * Creates the database file if it doesn't already exist.
     * @return true if the database was created, false if the file already existed
     */
    public static boolean createIfNeccessary(final File dbFile) throws IOException {

        // if the db file exist, we don't create if not necessary
        if (dbFile.isFile()) {
            return false;
        }

        // if the db file doesn't exist, but there exist
        // some intermediate dirs that aren't dirs, we have
        // a problem.
        final File parentDir = dbFile.getParentFile();
        // A bare file name has no parent, so no directory needs creating.
        if (parentDir != null) {
            if (!parentDir.exists() && !parentDir.mkdirs())
                throw new IOException("could not create parent directory " + parentDir + " for db file " + dbFile.getName());

            // Reached when the parent path exists as a regular file, or mkdirs reported success
            // yet no directory is there.
            if (!parentDir.isDirectory()) {
                throw new IOException("could not create parent for " + dbFile);
            }
        }

        // else, we just create the db... if the first
        // pathtoken doesn't exist to put the file,
        // we expect an exception.
        final V db = V.b(dbFile.getAbsolutePath(), false);
        // The handle from V.b is used only for this call and is not returned.
        db.d();
        return true;
    }

    /**
     * increment a long value in a recordstore
     * @return the value before it was incremented (0 if it was not set)
     * @throws IOException if an error occurs reading or writing the database
     */
    public static long incrementLong(ac db, I constantsTable, String constantName) throws IOException {
        final y c = y.a();
        try {
            c.a(constantsTable).b(constantName);
            final int s = c.e();

            long value;
            // When db.a reports false the count starts from 0, so the first call writes 1 and
            // returns 0.
            if (db.a(c, s)) {
                value = c.v(s);
            } else {
                value = 0;
            }

            c.d(s);
            c.b(value + 1);
            db.e(c, s);
            return value;
        } finally {
            // Runs on every exit path, including an IOException from the read or the write.
            y.c(c);
        }
    }

    /**
     * get a long value in a recordstore
     * @return the stored value, or 0 if it is not set
     * @throws IOException in case of errors reading the database
     */
    public static long getLong(ac db, I constantsTable, String constantName) throws IOException {
        final y c = y.a();
        try {
            c.a(constantsTable).b(constantName);
            final int s = c.e();
            long value;
            // Same lookup as incrementLong but nothing is written; an unset constant reads as 0
            // rather than failing.
            if (db.a(c, s)) {
                value = c.v(s);
            } else {
                value = 0;
            }
            return value;
        } finally {
            y.c(c);
        }
    }

}
