package com.evbevex.fisheye.web.parameterbeans;

import com.evbevex.fisheye.Path;

/**
 * What a directory tree beside a page shows: a repository's tree, open at a path.
 */
public interface DirTreeViewParams {
    Path getSelectedPath();
}
