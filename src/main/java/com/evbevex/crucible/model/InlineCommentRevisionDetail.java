/*
 * Ties an inline comment to the lines it covers on one revision of a review item.
 * InlineComment.getFromDetail and getToDetail pick the detail whose revision is the item's
 * compared-from or last revision, comparing by identity.
 * FileRevisionExtraInfo.removeInlineCommentDetails takes each detail out of both its comment and
 * its revision before deleting it.
 */
package com.evbevex.crucible.model;

/**
 * The lines of one revision of a review item that an inline comment is on.
 */
public class InlineCommentRevisionDetail {
    private Integer id;
    private InlineComment inlineComment;
    private FRXRevision frxRevision;
    private String lineRange;

    InlineCommentRevisionDetail() {
    }

    public InlineCommentRevisionDetail(InlineComment inlineComment, FRXRevision frxRevision, String lineRange) {
        this.inlineComment = inlineComment;
        this.frxRevision = frxRevision;
        this.lineRange = lineRange;
    }

    public Integer getId() {
        return id;
    }

    void setId(Integer id) {
        this.id = id;
    }

    public InlineComment getInlineComment() {
        return inlineComment;
    }

    void setInlineComment(InlineComment inlineComment) {
        this.inlineComment = inlineComment;
    }

    public FRXRevision getFrxRevision() {
        return frxRevision;
    }

    void setFrxRevision(FRXRevision frxRevision) {
        this.frxRevision = frxRevision;
    }

    /**
     * The lines, such as "10-12,20".
     */
    public String getLineRange() {
        return lineRange;
    }

    /**
     * The text is not checked against any format; any string, including null, is stored as given.
     */
    public void setLineRange(String lineRange) {
        this.lineRange = lineRange;
    }
}
