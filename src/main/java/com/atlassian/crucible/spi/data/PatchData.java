/*
 * Immutable description of one uploaded patch: id, name, creation date, anchor and URL. The id is
 * an Integer and may be null, so code that unboxes it must check first, for example when passing
 * it where an int patch id is expected.
 */
package com.atlassian.crucible.spi.data;

import java.util.Date;

/**
 * A patch uploaded to a review.
 */
public class PatchData {
    private final Integer id;
    private final String name;
    private final Date creationDate;
    private final AnchorData anchor;
    private final String url;

    public PatchData(Integer id, String name, Date creationDate, AnchorData anchor, String url) {
        this.id = id;
        this.name = name;
        this.creationDate = creationDate;
        this.anchor = anchor;
        this.url = url;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public AnchorData getAnchor() {
        return anchor;
    }

    public String getUrl() {
        return url;
    }
}
