/*
 * Carries the explorer and the selected path fixed at construction; getSelectedPath returns the
 * path as given.
 */
package com.evbevex.fisheye.web.dirtree;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;
import com.evbevex.fisheye.web.parameterbeans.DirTreeViewParams;

/**
 * The directory tree of a repository explorer, open at a path.
 */
public class DirTreeViewParamsImpl implements DirTreeViewParams {
    private final FisheyeRepositoryExplorer explorer;
    private final Path selectedPath;

    /**
     * Neither argument is checked, so a null path is later returned as null.
     */
    public DirTreeViewParamsImpl(FisheyeRepositoryExplorer explorer, Path selectedPath) {
        this.explorer = explorer;
        this.selectedPath = selectedPath;
    }

    public Path getSelectedPath() {
        return selectedPath;
    }
}
