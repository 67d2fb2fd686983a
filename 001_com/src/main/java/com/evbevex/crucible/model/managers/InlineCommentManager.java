package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.InlineComment;
import com.evbevex.crucible.model.InlineCommentRevisionDetail;

/**
 * Deletes inline comments.
 */
public class InlineCommentManager {
    /**
     * Deletes the inline comment, its line details and its comment (with the replies).
     */
    public static void delete(InlineComment ic) {
        for (InlineCommentRevisionDetail d : ic.getDetails()) {
            d.getFrxRevision().getInlineCommentRevisionDetails().remove(d);
        }
        ic.getComment().deleteAllComments();
        if (ic.getId() != null) {
            HibernateUtil.currentSession().delete(ic);
        }
    }
}
