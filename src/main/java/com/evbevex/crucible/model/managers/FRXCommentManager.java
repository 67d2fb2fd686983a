package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FRXComment;
import com.evbevex.crucible.model.FileRevisionExtraInfo;

/**
 * Deletes comments on review items.
 */
public class FRXCommentManager {
    /**
     * Deletes the link and its comment (with the replies).
     */
    public static void deleteFrxComment(FRXComment fc) {
        // The comment and its replies are deleted before the link that holds them.
        fc.getComment().deleteAllComments();
        // A link that was never saved has no id and no row to delete; only its comment is cleared.
        if (fc.getId() != null) {
            HibernateUtil.currentSession().delete(fc);
        }
    }

    /** Puts the comment on the review item as a whole. */
    public static FRXComment createAndAddFrxComment(Comment comment, FileRevisionExtraInfo frx) {
        FRXComment fc = new FRXComment(frx, comment);
        // The item's collection gets the link too, so the item sees it in the same session without
        // a reload.
        frx.getFrxComments().add(fc);
        HibernateUtil.currentSession().save(fc);
        return fc;
    }
}
