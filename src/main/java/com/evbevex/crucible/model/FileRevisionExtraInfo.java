package com.evbevex.crucible.model;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.managers.FRXCommentManager;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.model.managers.InlineCommentManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A review item: one file of a review, with the revisions of it under review (in order) and the comments on it.
 */
public class FileRevisionExtraInfo {
    private Integer id;
    private Review review;
    /**
     * Each FRXRevision's order equals its index in this list. addRevision and removeRevision
     * renumber after every change to keep it so.
     */
    private List<FRXRevision> frxRevisions = new ArrayList<FRXRevision>();
    private Set<FRXComment> frxComments = new HashSet<FRXComment>();
    private Set<InlineComment> inlineComments = new HashSet<InlineComment>();
    private Boolean showAsDiff;

    FileRevisionExtraInfo() {
    }

    public FileRevisionExtraInfo(Review review) {
        this.review = review;
    }

    public Integer getId() {
        return id;
    }

    void setId(Integer id) {
        this.id = id;
    }

    /**
     * The item's id as the services hand it out.
     */
    public String getPermaId() {
        // With id 7 this gives "CFR-7". Before an id is assigned it gives "CFR-null".
        return "CFR-" + id;
    }

    public Review getReview() {
        return review;
    }

    void setReview(Review review) {
        this.review = review;
    }

    /**
     * The revisions under review, in their order.
     */
    public List<FRXRevision> getFrxRevisions() {
        return frxRevisions;
    }

    void setFrxRevisions(List<FRXRevision> frxRevisions) {
        this.frxRevisions = frxRevisions;
    }

    public Set<FRXComment> getFrxComments() {
        return frxComments;
    }

    void setFrxComments(Set<FRXComment> frxComments) {
        this.frxComments = frxComments;
    }

    public Set<InlineComment> getInlineComments() {
        return inlineComments;
    }

    void setInlineComments(Set<InlineComment> inlineComments) {
        this.inlineComments = inlineComments;
    }

    public Boolean getShowAsDiff() {
        return showAsDiff;
    }

    public void setShowAsDiff(Boolean showAsDiff) {
        this.showAsDiff = showAsDiff;
    }

    /**
     * True if a comment on this item is posted (neither draft nor deleted).
     */
    public boolean isAnyPostedComments() {
        // Draft and deleted comments do not count, whether file comments or inline ones.
        for (FRXComment fc : frxComments) {
            if (isPosted(fc.getComment())) {
                return true;
            }
        }
        for (InlineComment ic : inlineComments) {
            if (isPosted(ic.getComment())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPosted(Comment c) {
        return !c.isDraft() && !c.isDeleted();
    }

    /**
     * Deletes the given line details, taking each from its inline comment and revision.
     */
    public void removeInlineCommentDetails(Collection<InlineCommentRevisionDetail> details) {
        // Iterates a copy because the caller may pass one of the sets changed below, such as a
        // revision's own details, which would otherwise fail mid-loop.
        for (InlineCommentRevisionDetail d : new ArrayList<InlineCommentRevisionDetail>(details)) {
            d.getInlineComment().getDetails().remove(d);
            d.getFrxRevision().getInlineCommentRevisionDetails().remove(d);
            CommonListMixin.delete(d);
        }
    }

    /**
     * Removes the comments on this item that have no text, of the given user or of anyone when null; cleans the
     * replies of the others.
     */
    public void cleanUpRevisionComments(FecruUser filter) {
        // Removal goes through the iterator so the set can shrink while it is walked. A comment's
        // replies are cleaned before the comment itself is tested.
        for (Iterator<FRXComment> it = frxComments.iterator(); it.hasNext(); ) {
            FRXComment fc = it.next();
            fc.getComment().cleanUpComments(filter);
            if (isToClean(fc.getComment(), filter)) {
                it.remove();
                FRXCommentManager.deleteFrxComment(fc);
            }
        }
        for (Iterator<InlineComment> it = inlineComments.iterator(); it.hasNext(); ) {
            InlineComment ic = it.next();
            ic.getComment().cleanUpComments(filter);
            if (isToClean(ic.getComment(), filter)) {
                it.remove();
                InlineCommentManager.delete(ic);
            }
        }
    }

    private static boolean isToClean(Comment c, FecruUser filter) {
        // A null filter matches any author. Otherwise only empty comments by that user are
        // removed.
        return c.isEmpty() && (filter == null || filter.equals(c.getUser()));
    }

    /**
     * Deletes every comment on this item.
     */
    public void deleteAllComments() {
        for (FRXComment fc : frxComments) {
            FRXCommentManager.deleteFrxComment(fc);
        }
        // Cleared after the loop, not inside it, since the set is still being walked there.
        frxComments.clear();
        for (InlineComment ic : inlineComments) {
            InlineCommentManager.delete(ic);
        }
        inlineComments.clear();
    }

    /** The last revision under review (what the item is reviewed at), null when it has none. */
    public FRXRevision getFileFRXRevision() {
        // With revisions [r1, r2, r3] this is r3, and getFromFRXRevision is r2.
        return frxRevisions.isEmpty() ? null : frxRevisions.get(frxRevisions.size() - 1);
    }

    /** The revision the last one is compared with, null when there is only one. */
    public FRXRevision getFromFRXRevision() {
        // The second to last revision. With one revision or none this is null.
        return frxRevisions.size() < 2 ? null : frxRevisions.get(frxRevisions.size() - 2);
    }

    public CrucibleRevision getFileRevision() {
        FRXRevision r = getFileFRXRevision();
        return r == null ? null : r.getRevision();
    }

    public CrucibleRevision getFromRevision() {
        FRXRevision r = getFromFRXRevision();
        return r == null ? null : r.getRevision();
    }

    /** A copy of the revisions under review, in their order. */
    public List<CrucibleRevision> getCrucibleRevisions() {
        // A new list each call, so changing it leaves the item's revisions alone.
        List<CrucibleRevision> revisions = new ArrayList<CrucibleRevision>();
        for (FRXRevision r : frxRevisions) {
            revisions.add(r.getRevision());
        }
        return revisions;
    }

    public FRXRevision getFRXRevision(CrucibleRevision revision) {
        // Matches by equals and returns the first match. Null when the revision is not under
        // review.
        for (FRXRevision r : frxRevisions) {
            if (r.getRevision().equals(revision)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Puts the revision at the index of the revisions under review; an index of -1 (a revision already there)
     * adds nothing.
     *
     * @return the revision's FRXRevision, null when nothing was added
     */
    public FRXRevision addRevision(int index, CrucibleRevision revision) {
        // A negative index or a revision already present adds nothing. An index past the end
        // throws from List.add.
        if (index < 0 || getFRXRevision(revision) != null) {
            return null;
        }
        FRXRevision frxRevision = new FRXRevision(this, revision, index);
        frxRevisions.add(index, frxRevision);
        // Inserting at 1 into [a, b] gives [a, new, b] with orders 0, 1, 2.
        renumber();
        return frxRevision;
    }

    /** Takes the revision out of the revisions under review. */
    public void removeRevision(CrucibleRevision revision) {
        FRXRevision r = getFRXRevision(revision);
        // An absent revision is ignored. A present one is taken out of the list and deleted
        // through FRXManager before the rest are renumbered.
        if (r != null) {
            frxRevisions.remove(r);
            FRXManager.delete(r);
            renumber();
        }
    }

    private void renumber() {
        for (int i = 0; i < frxRevisions.size(); i++) {
            frxRevisions.get(i).setOrder(i);
        }
    }
}
