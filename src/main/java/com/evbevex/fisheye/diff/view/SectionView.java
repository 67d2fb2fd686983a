package com.evbevex.fisheye.diff.view;

import com.evbevex.fisheye.diff.Section;

import java.util.List;

/**
 * A section of a diff with its lines: the old lines and the new ones, each with its line end.
 */
public class SectionView {
    private final Section section;
    private final List<String> fromLines;
    private final List<String> toLines;

    public SectionView(Section section, List<String> fromLines, List<String> toLines) {
        this.section = section;
        this.fromLines = fromLines;
        this.toLines = toLines;
    }

    public Section getSection() {
        return section;
    }

    /** @param line the number of the line in the whole old text (from 0) */
    public CharSequence getFromLine(int line) {
        return fromLines.get(line - section.getFromStart());
    }

    public CharSequence getFromLines() {
        // Joined with no separator because each line keeps its own line end.
        return String.join("", fromLines);
    }

    public CharSequence getToLines() {
        return String.join("", toLines);
    }
}
