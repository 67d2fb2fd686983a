package com.atlassian.fisheye.scm;

/**
 * The directories and files of a repository, as the pages browse them.
 */
public interface RepositoryExplorer {
}
