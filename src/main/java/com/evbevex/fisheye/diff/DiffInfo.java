/*
 * Immutable holder of both sides of a diff: a source name, the old side's file name, path and
 * revision, and the new side's path and revision. Values are stored as given, without checks.
 */
package com.evbevex.fisheye.diff;

/**
 * What a diff compares: the source, and the old and new file with their revisions.
 */
public class DiffInfo {
    private final String sourceName;
    private final String fromFileName;
    private final String fromPath;
    private final String fromRevision;
    private final String toPath;
    private final String toRevision;

    /**
     * Six strings in a fixed order, so swapped arguments compile without complaint.
     */
    public DiffInfo(String sourceName, String fromFileName, String fromPath, String fromRevision, String toPath,
                    String toRevision) {
        this.sourceName = sourceName;
        this.fromFileName = fromFileName;
        this.fromPath = fromPath;
        this.fromRevision = fromRevision;
        this.toPath = toPath;
        this.toRevision = toRevision;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getFromFileName() {
        return fromFileName;
    }

    public String getFromPath() {
        return fromPath;
    }

    public String getFromRevision() {
        return fromRevision;
    }

    public String getToPath() {
        return toPath;
    }

    public String getToRevision() {
        return toRevision;
    }
}
