/*
 * Reads and stores LogItem records through the Hibernate session from CurrentSessionProvider, with
 * each public method running in a Spring transaction. Single items are fetched by id, and id
 * collections go through HqlBatchedInClauseHelper. getLogItems builds an HQL query from only the
 * search criteria that are set and binds the matching parameters. It then thins comment activity
 * so that each distinct comment description keeps only the entry nearest the end of the result
 * list.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.CurrentSessionProvider;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.util.HqlBatchedInClauseHelper;
import com.evbevex.crucible.util.HqlUtil;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("logItemManager")
public class DefaultLogItemManager implements LogItemManager
{
    private final CurrentSessionProvider currentSessionProvider;

    @Autowired
    public DefaultLogItemManager(final CurrentSessionProvider currentSessionProvider)
    {
        this.currentSessionProvider = currentSessionProvider;
    }

    @Override
    @Transactional
    public LogItem getLogItemById(Integer logItemId)
    {
        return (LogItem) session().get(LogItem.class, logItemId);
    }

    @Override
    @Transactional
    public void addLogItem(LogItem logItem)
    {
        session().save(logItem);
    }

    @Override
    @Transactional
    public List<LogItem> getLogItemsByIds(Collection<Integer> ids)
    {
        // The ids are copied into a Guava ImmutableList before being handed to the helper, and
        // that copy throws if any id is null.
        Query q = session().createQuery("from LogItem logItem where logItem.id in (:ids)");
        HqlBatchedInClauseHelper<Integer> helper = new HqlBatchedInClauseHelper<Integer>(q, "ids", ImmutableList.copyOf(ids));
        return helper.executeAndFetchAll();
    }

    @Override
    @Transactional
    public List<LogItem> getLogItems(LogItemSearchCriteria searchCriteria)
    {
        // The trailing space separates the alias from any where text appended below.
        StringBuilder sb = new StringBuilder("from LogItem logItem ");
        String where = null;
        // Each filter is added only when its criterion is set, and the same checks are repeated at
        // binding time. Every named parameter in the final query is therefore bound, and none is
        // bound that the query lacks.
        if (!CollectionUtils.isEmpty(searchCriteria.getReviewIds()))
        {
            where = HqlUtil.whereBuilder(where, "logItem.reviewId in (:reviews)", "and");
        }
        if (!CollectionUtils.isEmpty(searchCriteria.getActions()))
        {
            where = HqlUtil.whereBuilder(where, "logItem.action in (:actions)", "and");
        }
        // Both date bounds are exclusive, so an item created exactly at the min or max date is
        // left out.
        if (searchCriteria.getMinDate() != null)
        {
            where = HqlUtil.whereBuilder(where, "logItem.createDateTime > :date", "and");
        }
        if (searchCriteria.getMaxDate() != null)
        {
            where = HqlUtil.whereBuilder(where, "logItem.createDateTime < :maxDate", "and");
        }


        if (where != null)
        {
            sb.append(where);
        }
        // Sorting is always by createDateTime. The text of getOrder is appended after the sort
        // key, so an order of desc gives newest first.
        sb.append(" order by logItem.createDateTime");
        if (searchCriteria.getOrder() != null)
        {
            sb.append(" ").append(searchCriteria.getOrder());
        }
        Query q = session().createQuery(sb.toString());
        // Paging is applied in the database, before the comment filtering below. A limit of 20 can
        // therefore return fewer than 20 items.
        if (searchCriteria.getStart() != null)
        {
            q.setFirstResult(searchCriteria.getStart());
        }
        if (searchCriteria.getLimit() != null)
        {
            q.setMaxResults(searchCriteria.getLimit());
        }
        if (!CollectionUtils.isEmpty(searchCriteria.getReviewIds()))
            q.setParameterList("reviews", searchCriteria.getReviewIds());
        if (!CollectionUtils.isEmpty(searchCriteria.getActions()))
            q.setParameterList("actions", searchCriteria.getActions());
        if (searchCriteria.getMinDate() != null)
        {
            q.setParameter("date", searchCriteria.getMinDate().getTime());
        }
        if (searchCriteria.getMaxDate() != null)
        {
            q.setParameter("maxDate", searchCriteria.getMaxDate().getTime());
        }
        List<LogItem> list = q.list();

        // for comment related activity we remove all but the last item
        final Set<String> messages = new HashSet<String>();
        // Walking backwards keeps the last entry per description. For list [A added, B added, A
        // changed], A changed and B are kept and the first A is removed.
        ListIterator<LogItem> iterator = list.listIterator(list.size()); //iterate as from the end
        while (iterator.hasPrevious())
        {
            LogItem item = iterator.previous();
            LogAction action = LogAction.getAction(item.getAction());            

            if (LogAction.COMMENT_ADDED == action || LogAction.COMMENT_UPDATED == action || LogAction.COMMENT_CHANGED == action)
            {
                // Because && binds tighter than ||, this reads: COMMENT_UPDATED items are always
                // dropped, and other comment items are dropped only when their description is
                // non-empty and already seen. Items with empty descriptions are never dropped as
                // duplicates.
                if (LogAction.COMMENT_UPDATED == action || StringUtils.isEmpty(item.getDescription()) == false && messages.contains(item.getDescription()) == true)
                {
                    //we've already seen one from the end, or it is updated message, let's get rid of it
                    iterator.remove();
                }
                else
                {
                    //this is the first one from the end, lets keep it
                    messages.add(item.getDescription());
                }
            }
        }

        return list;
    }

    private Session session()
    {
        return currentSessionProvider.currentSession();
    }

}
