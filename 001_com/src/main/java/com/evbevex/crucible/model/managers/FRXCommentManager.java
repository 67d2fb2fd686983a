package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.FRXComment;

/**
 * Deletes comments on review items.
 */
public class FRXCommentManager {
    /**
     * Deletes the link and its comment (with the replies).
     */
    public static void deleteFrxComment(FRXComment fc) {
        fc.getComment().deleteAllComments();
        if (fc.getId() != null) {
            HibernateUtil.currentSession().delete(fc);
        }
    }
}
