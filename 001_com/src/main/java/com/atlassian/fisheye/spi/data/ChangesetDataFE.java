package com.atlassian.fisheye.spi.data;

import java.util.Date;

/**
 * A changeset as plugins see it.
 */
public class ChangesetDataFE {
    private final String csid;
    private final String displayId;
    private final String author;
    private final String comment;
    private final Date date;
    private final String branch;

    public ChangesetDataFE(String csid, String displayId, String author, String comment, Date date, String branch) {
        this.csid = csid;
        this.displayId = displayId;
        this.author = author;
        this.comment = comment;
        this.date = date;
        this.branch = branch;
    }

    public String getCsid() {
        return csid;
    }

    /** The id people read: the SVN revision, a short git hash. */
    public String getDisplayId() {
        return displayId;
    }

    public String getAuthor() {
        return author;
    }

    public String getComment() {
        return comment;
    }

    public Date getDate() {
        return date;
    }

    public String getBranch() {
        return branch;
    }
}
