package com.evbevex.fisheye.diff.view;

import com.evbevex.fisheye.diff.DiffInfo;
import com.evbevex.fisheye.diff.DiffOpts;

import java.util.List;

/**
 * A diff ready to be shown: its sections with their lines and what it compares.
 */
public class DiffPrinter {
    private final List<SectionView> sectionViews;
    private final DiffInfo diffInfo;
    private final DiffOpts diffOpts;

    public DiffPrinter(List<SectionView> sectionViews, DiffInfo diffInfo, DiffOpts diffOpts) {
        this.sectionViews = sectionViews;
        this.diffInfo = diffInfo;
        this.diffOpts = diffOpts;
    }

    public List<SectionView> getSectionViews() {
        return sectionViews;
    }

    public DiffInfo getDiffInfo() {
        return diffInfo;
    }

    public DiffOpts getDiffOpts() {
        return diffOpts;
    }

    /** The diff as unified diff text. */
    public String toUnifiedDiff() {
        StringBuilder out = new StringBuilder();
        for (SectionView view : sectionViews) {
            out.append(String.format("@@ -%d,%d +%d,%d @@%n", view.getSection().getFromStart() + 1,
                    view.getSection().getFromLength(), view.getSection().getToStart() + 1,
                    view.getSection().getToLength()));
            for (String line : view.getFromLines().toString().split("(?<=\n)")) {
                if (!line.isEmpty()) {
                    out.append('-').append(line);
                }
            }
            for (String line : view.getToLines().toString().split("(?<=\n)")) {
                if (!line.isEmpty()) {
                    out.append('+').append(line);
                }
            }
        }
        return out.toString();
    }
}
