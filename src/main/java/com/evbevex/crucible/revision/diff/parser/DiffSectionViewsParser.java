package com.evbevex.crucible.revision.diff.parser;

import com.evbevex.crucible.revision.diff.PatchException;
import com.evbevex.fisheye.diff.view.SectionView;
import com.evbevex.fisheye.util.Pair;

import java.util.List;

/**
 * The hunks of one file of a patch.
 */
public class DiffSectionViewsParser {
    private final DiffRevisionInfo info;

    public DiffSectionViewsParser(DiffRevisionInfo info) {
        this.info = info;
    }

    /**
     * @param context lines of context wanted around changes; the patch's hunks hold what context it has
     */
    public List<SectionView> getSectionViews(int context) {
        // The hunks come back exactly as the patch holds them, whatever context is asked for.
        return info.getSectionViews();
    }

    /** @return the lines the patch adds to and removes from the file */
    public Pair<Integer, Integer> getTotalLinesAddedRemoved() throws PatchException {
        // Both counts are summed by Parser.readHunk over every hunk of this file. Context lines
        // count in neither.
        return Pair.newInstance(info.linesAdded, info.linesRemoved);
    }
}
