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

    /**
     * The list is kept as passed, not copied, so later changes the caller makes to it show through
     * getSectionViews.
     */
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
}
