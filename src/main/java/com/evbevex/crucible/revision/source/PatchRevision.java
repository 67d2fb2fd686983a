package com.evbevex.crucible.revision.source;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.revision.diff.parser.DiffRevisionInfo;

/**
 * The revision name of a file side of a patch: "PATCHID:FILEINDEX" followed by F for the old side, T for the new.
 */
public class PatchRevision {
    public final int patchId;
    public final int index;
    public final boolean isFrom;

    public PatchRevision(Patch patch, DiffRevisionInfo dri, boolean from) {
        this(patch.getId(), dri.getIndex(), from);
    }

    private PatchRevision(int patchId, int index, boolean isFrom) {
        this.patchId = patchId;
        this.index = index;
        this.isFrom = isFrom;
    }

    /** @return the patch revision a revision names, null when it names none */
    public static PatchRevision fromCrucibleRevision(CrucibleRevision revision) {
        // Example: "12:3F" names file 3 of patch 12, old side. "12:3T" names its new side.
        String name = revision.getRevision();
        int colon = name == null ? -1 : name.indexOf(':');
        // There must be at least one character before the colon, and at least two after it: an
        // index digit and the side letter.
        if (colon < 1 || name.length() < colon + 3) {
            return null;
        }
        try {
            // The last character is cut off before the index is parsed. Any last character other
            // than F reads as the new side.
            return new PatchRevision(Integer.parseInt(name.substring(0, colon)),
                    Integer.parseInt(name.substring(colon + 1, name.length() - 1)), name.endsWith("F"));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return patchId + ":" + index + (isFrom ? "F" : "T");
    }
}
