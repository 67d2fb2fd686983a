/*
 * Holds one file revision's path, revision, author, date, state, line counts, changeset,
 * ancestors, comment and content link. Every field is final and set once by the constructor, and
 * the getters return them unchanged.
 */
package com.atlassian.fisheye.spi.data;

import java.util.Date;
import java.util.List;

/**
 * A file revision of a repository as plugins see it.
 */
public class FileRevisionData {
    private final String path;
    private final String rev;
    private final String author;
    private final Date date;
    private final FileRevisionState state;
    /**
     * Line counts are stored as given; nothing here computes or checks them against one another.
     */
    private final int totalLines;
    private final int linesAdded;
    private final int linesRemoved;
    private final String csid;
    /**
     * Stored and returned as the same list instance, so changes made through it show in this
     * object.
     */
    private final List<String> ancestors;
    private final String comment;
    private final String contentLink;

    /**
     * Three int and several String parameters sit side by side, so arguments passed in the wrong
     * order still compile; check the order against the field list.
     */
    public FileRevisionData(String path, String rev, String author, Date date, FileRevisionState state, int totalLines, int linesAdded, int linesRemoved, String csid, List<String> ancestors, String comment, String contentLink) {
        this.path = path;
        this.rev = rev;
        this.author = author;
        this.date = date;
        this.state = state;
        this.totalLines = totalLines;
        this.linesAdded = linesAdded;
        this.linesRemoved = linesRemoved;
        this.csid = csid;
        this.ancestors = ancestors;
        this.comment = comment;
        this.contentLink = contentLink;
    }

    public String getPath() {
        return path;
    }

    public String getRev() {
        return rev;
    }

    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }

    public FileRevisionState getState() {
        return state;
    }

    public int getTotalLines() {
        return totalLines;
    }

    public int getLinesAdded() {
        return linesAdded;
    }

    public int getLinesRemoved() {
        return linesRemoved;
    }

    public String getCsid() {
        return csid;
    }

    public List<String> getAncestors() {
        return ancestors;
    }

    public String getComment() {
        return comment;
    }

    public String getContentLink() {
        return contentLink;
    }

    /**
     * A revision either adds, changes or removes its file.
     */
    public enum FileRevisionState { ADDED, CHANGED, REMOVED }
}
