/*
 * Lists what a file revision must supply to be stored: branch, author, dates, change kinds, line
 * counts, diff hunks and temporary diff files. CommonFileRevision implements it.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.IndexableFileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.File;
import java.util.List;

/**
 * A file revision as a scanner hands it to the cache to be stored.
 */
public interface CommonFileRevisionInput extends IndexableFileRevision {
    String getBranch();

    boolean isBinaryOrOversize();

    String getRevision();

    String getAuthor();

    long getDate();

    String getComment();

    String getChangeSetId();

    boolean isBinary();

    boolean isOversize();

    boolean isAdded();

    boolean isDead();

    boolean isCopy();

    boolean isMove();

    boolean isModify();

    boolean isTrunkLike();

    int getFileType();

    int getLineCount();

    int getLinesAdded();

    int getLinesRemoved();

    LineCountState getLineCountState();

    /**
     * The revision this one follows; SortedMapFileHistory.addFileAncestry stops at a null
     * predecessor unless it is following copies.
     */
    RevInfoKey getPredecessor();

    AncestorLink getAncestorLink();

    List<Hunk> getHunks();

    File getTmpDiffAddedFile();

    File getTmpDiffRemovedFile();
}
