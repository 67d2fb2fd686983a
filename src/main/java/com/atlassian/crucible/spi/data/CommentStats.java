package com.atlassian.crucible.spi.data;

/**
 * What one user has written on a review, and how much of it the current user has read.
 */
public class CommentStats {
    /**
     * Public, mutable fields. Anyone holding the object can change the counts after construction,
     * and nothing checks their ranges.
     */
    public String userName;
    public int published;
    public int drafts;
    public int defects;
    public int unread;
    public int leaveUnread;
    public int read;

    public CommentStats(String userName, int published, int drafts, int defects, int unread, int leaveUnread, int read) {
        this.userName = userName;
        this.published = published;
        this.drafts = drafts;
        this.defects = defects;
        this.unread = unread;
        this.leaveUnread = leaveUnread;
        this.read = read;
    }
}
