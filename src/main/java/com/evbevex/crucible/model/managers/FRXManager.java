package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;

/**
 * Adds revisions to reviews as review items.
 */
public class FRXManager {
    /**
     * Adds the revision to the review's item for the same file (source and path), or to a new item.
     *
     * @return the item.
     */
    public static FileRevisionExtraInfo createAndAddFRX(CrucibleRevision fr, Review review) {
        FileRevisionExtraInfo frx = null;
        for (FileRevisionExtraInfo f : review.getFrxs()) {
            // An item is matched by its first revision only. An item with no revisions never
            // matches, so a new one is made.
            CrucibleRevision r = f.getFrxRevisions().isEmpty() ? null : f.getFrxRevisions().get(0).getRevision();
            if (r != null && r.getSourceName().equals(fr.getSourceName()) && r.getPath().equals(fr.getPath())) {
                frx = f;
                break;
            }
        }
        // A new item is only added to the review's collection; nothing is saved here.
        if (frx == null) {
            frx = new FileRevisionExtraInfo(review);
            review.getFrxs().add(frx);
        }
        // The new revision's position is the count before adding: 0 for a new item, 2 after two
        // revisions.
        frx.getFrxRevisions().add(new FRXRevision(frx, fr, frx.getFrxRevisions().size()));
        return frx;
    }

    public static void delete(FRXRevision frxRev) {
        // An unsaved revision has no id and no row, so it is left alone.
        if (frxRev.getId() != null) {
            HibernateUtil.currentSession().delete(frxRev);
        }
    }

    /**
     * @return the review item of a perma id ("CFR-n"), null for none
     */
    public static FileRevisionExtraInfo getByPermaId(String permaId) {
        // Only the "CFR-" form is looked up. "CFR-12" reads item 12, while "cfr-12" or "CFR-x"
        // gives null.
        if (permaId == null || !permaId.startsWith("CFR-")) {
            return null;
        }
        try {
            // The number after the four-character prefix is the item's id.
            return (FileRevisionExtraInfo) HibernateUtil.currentSession().get(FileRevisionExtraInfo.class,
                    Integer.valueOf(permaId.substring(4)));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
