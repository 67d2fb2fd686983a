/*
 * Keeps the two-way links between an inline comment, its per-revision line details and the item
 * revisions in step. On creation, each detail is added both to the comment and to its revision,
 * and the comment to the item, before the inline comment is saved. On deletion, each detail is
 * first taken out of its revision, then the comment and its replies are deleted, then the inline
 * comment.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.InlineComment;
import com.evbevex.crucible.model.InlineCommentRevisionDetail;

import java.util.Map;

/**
 * Deletes inline comments.
 */
public class InlineCommentManager {
    /**
     * Deletes the inline comment, its line details and its comment (with the replies).
     */
    public static void delete(InlineComment ic) {
        // Without this the revision would go on holding details of a deleted inline comment.
        for (InlineCommentRevisionDetail d : ic.getDetails()) {
            d.getFrxRevision().getInlineCommentRevisionDetails().remove(d);
        }
        ic.getComment().deleteAllComments();
        // A null id means the inline comment was never saved, so only the in-memory links are
        // dropped.
        if (ic.getId() != null) {
            HibernateUtil.currentSession().delete(ic);
        }
    }

    /** Puts the comment on line ranges of revisions of the review item. */
    public static InlineComment createInlineComment(FileRevisionExtraInfo frx, Comment comment,
                                                    Map<FRXRevision, String> lineRanges) {
        InlineComment ic = new InlineComment(frx, comment);
        // Adds one detail per map entry, with the line-range string stored as given; an empty map
        // yields an inline comment with no details.
        for (Map.Entry<FRXRevision, String> range : lineRanges.entrySet()) {
            InlineCommentRevisionDetail detail = new InlineCommentRevisionDetail(ic, range.getKey(), range.getValue());
            ic.getDetails().add(detail);
            range.getKey().getInlineCommentRevisionDetails().add(detail);
        }
        frx.getInlineComments().add(ic);
        HibernateUtil.currentSession().save(ic);
        return ic;
    }
}
