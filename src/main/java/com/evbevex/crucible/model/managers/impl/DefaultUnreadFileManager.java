/*
 * Bulk-deletes every FileReadStatus row that refers to the given FileRevisionExtraInfo, in one HQL
 * statement run through the current Hibernate session.
 */
package com.evbevex.crucible.model.managers.impl;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.managers.UnreadFileManager;

/**
 * The read marks of review items in the product database.
 */
public class DefaultUnreadFileManager implements UnreadFileManager {
    @Override
    public void deleteReadStatuses(FileRevisionExtraInfo frx) {
        HibernateUtil.currentSession().createQuery("delete FileReadStatus s where s.frx = :frx")
                .setEntity("frx", frx).executeUpdate();
    }
}
