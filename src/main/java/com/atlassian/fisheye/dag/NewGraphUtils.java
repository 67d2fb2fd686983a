package com.atlassian.fisheye.dag;

import com.atlassian.fisheye.dvcs.db.DvcsChangeSetDAO;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.impl.CommonChangeSetDAO;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class NewGraphUtils
{

    /**
     * Returns the set of ancestors of <code>newer</code> commit that are not ancestors of older.
     */
    public static <F extends FileRevision, C extends ChangeSetImpl<F>> Set<ChangeSet> getUniqueAncestors(String oldCsId, String newCsId, final CommonChangeSetDAO<F, C, ?> csDAO)
    {
        // Both ids are converted to long hashes before they are used to load changesets and are
        // compared by id.
        if (csDAO instanceof DvcsChangeSetDAO)
        {
            oldCsId = ((DvcsChangeSetDAO) csDAO).getLongCommitHash(oldCsId);
            newCsId = ((DvcsChangeSetDAO) csDAO).getLongCommitHash(newCsId);
        }
        // id extractor
        Function<C, String> changesetIdExtractor = new Function<C, String>()
        {
            public String apply(C changeset)
            {
                return changeset.getId();
            }
        };
        // One parent id can resolve to several changeset ids; every resolved id is loaded and
        // returned as a parent.
        Function<C, Collection<C>> changesetParentsProvider = new Function<C, Collection<C>>()
        {
            public Collection<C> apply(C changeset)
            {
                List<C> parents = new ArrayList<C>();
                List<String> parentIds = csDAO.loadParentIds(changeset.getId());
                for (String parentId : parentIds)
                {
                    parents.addAll(Collections2.transform(csDAO.resolveParent(parentId), new Function<String, C>() {
                        public C apply(String csid) {return (C) csDAO.load(csid);}
                    }));
                }
                return parents;
            }
        };

        // We use a custom breadth first inserter, so that we can iterate the graph by position - latest first,
        // otherwise the iterator could keep returning old changesets from separate branches over and over again.
        GraphUtils.NodeInserter<C> breadthFirstByPositionInserter = new GraphUtils.NodeInserter<C>()
        {
            public void insertNextNodes(LinkedList<C> nodeQueue, Collection<C> nextNodes)
            {
                for (C node : nextNodes)
                {
                    nodeQueue.addLast(node);
                }
                // After every insert the whole queue is re-sorted by descending position, so poll
                // always returns the highest-position changeset queued. The inserter keeps no
                // state, so one instance serves both iterators.
                Collections.sort(nodeQueue, new Comparator<C>()
                {
                    public int compare(C c, C c1)
                    {
                        // The negation reverses natural order, e.g. positions 5, 9, 7 come out as
                        // 9, 7, 5.
                        return -c.getPosition().compareTo(c1.getPosition());
                    }
                } );

            }
        };

        // We build our graph for old and new separately, so that we can compare the ancestors.
        C newCs = (C) csDAO.getChangeSet(newCsId); //get cs for new commitId.
        C oldCs = (C) csDAO.getChangeSet(oldCsId); //get cs for old commitId.

        // Both walks return changesets in descending position, so they can be advanced side by
        // side like two sorted lists.
        GraphIterator<C> oldIt = new GraphUtils.DefaultGraphIterator<C, String>(Collections.singletonList(oldCs),
                changesetParentsProvider, changesetIdExtractor, breadthFirstByPositionInserter);
        GraphIterator<C> newIt = new GraphUtils.DefaultGraphIterator<C, String>(Collections.singletonList(newCs),
                changesetParentsProvider, changesetIdExtractor, breadthFirstByPositionInserter);

        Set<ChangeSet> uniqueAncestorsOfNew = new HashSet<ChangeSet>();

        // Each loop iteration will consider the next "new" node for processing; it will either discard it, because
        // it is already in the old graph, and all its parents, or it will add it to result set, if it hasn't been
        // encountered in the old graph. At the end, return the set of unique -ancestors of the new commit.
        C nextNew = newIt.hasNext() ? newIt.next() : null;
        C nextOld = oldIt.hasNext() ? oldIt.next() : null;
        // Only the new walk bounds the loop; once the old walk runs out, every remaining new
        // changeset is added.
        while (nextNew != null)
        {
            // Note that we compare ids of changesets and not the changesets themselves. The latter are not reliable,
            // as occasionally changesets with the same id can have different position (depending on state of
            // repository when they were loaded). We don't care about that fact at this point.
            if (nextOld != null && nextNew.getId().equals(nextOld.getId()))
            {
                //This path is now no longer relavent, prune it from the iteration, as it is not unique.
                newIt.prune();
                // Need to skip one element in the new graph
                nextNew = null;
                // The matched changeset is not added, and pruning keeps its ancestors out of the
                // new walk.
                if (newIt.hasNext())
                {
                    nextNew = newIt.next();
                }
            }

            // If the next new node is older than the next old node, then keep looking for unique nodes by stepping
            // forward through the old graph, and stop when the next old node is older than, or equal to the new one.
            // Since the graphs are both walked by node position we are guaranteed to get the ordering correct.
            if (nextNew != null && nextOld != null && nextNew.isBefore(nextOld))
            {
                // Advances the old walk until its changeset is no newer than nextNew or the walk
                // runs out.
                while (nextOld != null && nextNew.isBefore(nextOld))
                {
                    nextOld = null;
                    if (oldIt.hasNext())
                    {
                        nextOld = oldIt.next();
                    }
                }

            }

            // At this point next old can either be null (previously ran out of old nodes, can't prune anymore),
            // or next new node and next node old can be the same node (previously pruned and stepped forward),
            // or finally, next new node is older than next old node (previous polled, but didn't prune
            // part of the graph, so we still need these nodes, if unique).
            if (nextNew != null && (nextOld == null || nextNew.isAfter(nextOld)))
            {
                // Reached only when no old changeset with the same id lies at or above this
                // position.
                uniqueAncestorsOfNew.add(nextNew);
                nextNew = null;
                if (newIt.hasNext())
                {
                    nextNew = newIt.next();
                }
            }
        }

        return uniqueAncestorsOfNew;
    }

}
