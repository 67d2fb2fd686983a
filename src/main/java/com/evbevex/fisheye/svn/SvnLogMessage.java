/*
 * Holds one svn log entry in decoded form: the revision number, the revision properties as
 * strings, and the changed paths wrapped as SvnChangePath and sorted by path. The byte-array
 * constructor serves javahl log callbacks, while the string-map constructor builds an entry with
 * no changed paths. Author, message and date are read from the svn:author, svn:log and svn:date
 * properties.
 */
package com.evbevex.fisheye.svn;

import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.subversion.javahl.types.ChangePath;

/**
 * One revision of svn log: its changed paths (sorted by path) and revision properties.
 */
public class SvnLogMessage {
    private final List<SvnChangePath> changePaths = new ArrayList<SvnChangePath>();
    private final long revision;
    private final Map<String, String> revProps = new HashMap<String, String>();

    /** A revision with no changed paths and the given revision properties. */
    public SvnLogMessage(long revision, Map<String, String> revProps) {
        this.revision = revision;
        this.revProps.putAll(revProps);
    }

    /**
     * Decodes each property value as UTF-8 and drops entries whose value is null; a null property
     * map or null path set leaves that part empty.
     */
    public SvnLogMessage(Set<ChangePath> changePaths, long revision, Map<String, byte[]> revProps) {
        this.revision = revision;
        if (revProps != null) {
            for (Map.Entry<String, byte[]> e : revProps.entrySet()) {
                if (e.getValue() != null) {
                    this.revProps.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
                }
            }
        }
        if (changePaths != null) {
            for (ChangePath changePath : changePaths) {
                this.changePaths.add(new SvnChangePath(changePath));
            }
            // List.sort is stable, so paths that compare equal keep the set's iteration order.
            this.changePaths.sort(Comparator.comparing(SvnChangePath::getPath));
        }
    }

    public Collection<SvnChangePath> getChangePaths() {
        return Collections.unmodifiableList(changePaths);
    }

    public int getNumChangePaths() {
        return changePaths.size();
    }

    public long getRevisionNumber() {
        return revision;
    }

    public String getRevision() {
        return Long.toString(revision);
    }

    /**
     * Returns the live map rather than a read-only view like getChangePaths, so a caller's change
     * to it alters what getAuthor, getMessage and getDate return.
     */
    public Map<String, String> getRevProps() {
        return revProps;
    }

    public String getAuthor() {
        return revProps.get("svn:author");
    }

    public String getMessage() {
        return revProps.get("svn:log");
    }

    /** The svn:date of the revision (the epoch when it has none). */
    public Date getDate() {
        String date = revProps.get("svn:date");
        if (date == null) {
            return new Date(0);
        }
        try {
            // Instant.parse accepts only ISO-8601 UTC text; any other text falls back to the
            // epoch, the same as a missing date.
            return Date.from(Instant.parse(date));
        } catch (DateTimeParseException e) {
            return new Date(0);
        }
    }
}
