package com.atlassian.fisheye.event;

/**
 * A new changeset of a git or Mercurial repository, which may have come in through another repository first.
 */
public interface DvcsCommitEvent extends CommitEvent {
    /**
     * True when the changeset had already come in through another repository.
     */
    boolean existsInAnotherRepository();
}
