package com.atlassian.fisheye.user;

import com.atlassian.fisheye.user.model.RecentlyVisitedItem;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Principal;

import java.util.Collections;
import java.util.List;

/**
 * What users visited lately.
 */
public class RecentlyVisitedManager {
    /**
     * @return the user's visits of the type, latest first; none for the anonymous or super user
     */
    public List<RecentlyVisitedItem> getHistory(RecentlyVisitedItem.Type type, Principal principal) {
        // A null principal or one without a user name gets an empty list instead of a query.
        if (principal == null || principal.getUserName() == null) {
            return Collections.emptyList();
        }
        // Visits are ordered by highest id first.
        return HibernateUtil.typedList(HibernateUtil.currentSession().createQuery("from RecentlyVisitedItem i"
                + " where i.type = :type and i.user.username = :user order by i.id desc")
                .setParameter("type", type).setString("user", principal.getUserName()));
    }
}
