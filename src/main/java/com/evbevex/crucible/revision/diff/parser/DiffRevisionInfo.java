package com.evbevex.crucible.revision.diff.parser;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionIdentifier;
import com.evbevex.fisheye.diff.view.SectionView;

import java.util.ArrayList;
import java.util.List;

/**
 * One file of a patch: its old and new path, the revision the patch was made against, what happened to the file
 * and its hunks.
 */
public class DiffRevisionInfo {
    public enum OperationType {
        ADDITION, DELETION, MODIFICATION, MOVE, COPY
    }

    private final int index;
    private Path fromPath;
    private Path path;
    private String fromRevisionName;
    /**
     * UNKNOWN until setFromRevisionName supplies a type with the name.
     */
    private RevisionIdentifier.Type fromRevisionType = RevisionIdentifier.Type.UNKNOWN;
    /**
     * A file is a modification unless the parser sets another kind.
     */
    private OperationType operationType = OperationType.MODIFICATION;
    private final List<SectionView> sectionViews = new ArrayList<SectionView>();
    /**
     * Package-private counters with no accessor in this class; only code in this package reads and
     * writes them.
     */
    int linesAdded;
    int linesRemoved;

    DiffRevisionInfo(int index) {
        this.index = index;
    }

    /** The revision name of the new file of a patch (its iteration). */
    public static String getToRevisionName(int iteration) {
        // Iteration 1 gives "Patch" and 2 gives "Patch 2". Zero or a negative number also gives
        // "Patch".
        return "Patch" + (iteration > 1 ? " " + iteration : "");
    }

    /** The file's place among the files of the patch, from 0. */
    public int getIndex() {
        return index;
    }

    /** The old path when it differs from the new one (a move or copy), else null. */
    public Path getFromPath() {
        return fromPath;
    }

    void setFromPath(Path fromPath) {
        this.fromPath = fromPath;
    }

    public Path getPath() {
        return path;
    }

    void setPath(Path path) {
        this.path = path;
    }

    /** The revision the patch was made against, null when it names none. */
    public String getFromRevisionName() {
        return fromRevisionName;
    }

    void setFromRevisionName(String fromRevisionName, RevisionIdentifier.Type type) {
        this.fromRevisionName = fromRevisionName;
        this.fromRevisionType = type;
    }

    public RevisionIdentifier.Type getFromRevisionType() {
        return fromRevisionType;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    /**
     * Returns the live list, not a copy, so callers in this package change it directly.
     */
    List<SectionView> getSectionViews() {
        return sectionViews;
    }
}
