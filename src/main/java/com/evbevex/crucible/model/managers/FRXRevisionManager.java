package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;

/**
 * Adds revisions to review items.
 */
public class FRXRevisionManager {
    /** Puts the revision at the index of the item's revisions; the item is unread again for everyone. */
    public FRXRevision createFRXRevisionAndUnread(FileRevisionExtraInfo frx, int index, CrucibleRevision revision) {
        FRXRevision frxRevision = frx.addRevision(index, revision);
        // Every read mark of the item is deleted, so all participants see it unread after the new
        // revision.
        HibernateUtil.currentSession().createQuery("delete FileReadStatus s where s.frx = :frx")
                .setEntity("frx", frx).executeUpdate();
        // The added revision is written to the database now, before the caller goes on.
        HibernateUtil.currentSession().flush();
        return frxRevision;
    }
}
