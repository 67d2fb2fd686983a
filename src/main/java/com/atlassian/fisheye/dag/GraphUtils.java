package com.atlassian.fisheye.dag;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Static helpers for walking a graph as an iterator; the private constructor keeps the class from
 * being instantiated.
 */
public class GraphUtils
{
    private GraphUtils()
    {
    }

    /**
     * Strategy that decides where a node's newly found successors go in the shared queue; this
     * choice alone makes the walk breadth-first or depth-first.
     */
    static protected interface NodeInserter<N>
    {
        /**
         * Inserts the given iterable of next <code>N</code> nodes to visit into the current nodeQueue
         * @param nodeQueue The bi directional queue of all remaining nodes to visit
         * @param nextNodes A list of the new nodes to insert into the <code>nodeQueue</code>
         */
        public void insertNextNodes(LinkedList<N> nodeQueue, Collection<N> nextNodes);
    }

    /**
     * Appends successors at the tail, so every node already queued is returned before any of them.
     */
    static protected class BreadthFirstNodeInserter<N> implements NodeInserter<N>
    {
        public void insertNextNodes(LinkedList<N> nodeQueue, Collection<N> nextNodes)
        {
            for (N node : nextNodes)
            {
                nodeQueue.addLast(node);
            }
        }
    }

    /**
     * The swap list is instance state that must be empty on entry and is emptied again before
     * returning, so an instance handles one call at a time.
     */
    static protected class DepthFirstNodeInserter<N> implements NodeInserter<N>
    {
        private LinkedList<N> nextNodesQueue = new LinkedList<N>();

        public void insertNextNodes(LinkedList<N> nodeQueue, Collection<N> nextNodes)
        {
            // depth first search means inserting the nodes at the front of the nodeQueue
            // while maintaining their initial order
            assert nextNodesQueue.isEmpty();
            // We use this "swap" queue so that on each iteration we don't
            // loop pointlessly over all the other remaining nodes currently
            // on the stack over and over
            nextNodesQueue.addAll(nextNodes);
            // iterate from the end so that if we pull off the "stack" we maintain the order
            ListIterator<N> nextNodeIt = nextNodesQueue.listIterator(nextNodes.size());
            // Walking the batch backwards and pushing each node on the front keeps the batch's own
            // order at the head, e.g. batch [A,B,C] onto queue [X] gives [C,X], then [B,C,X], then
            // [A,B,C,X].
            while (nextNodeIt.hasPrevious())
            {
                N nextNode = nextNodeIt.previous();
                nodeQueue.addFirst(nextNode);
                // Removing each node as it is pushed leaves the swap list empty, which the
                // assertion on the next call requires.
                nextNodeIt.remove();
            }
        }

    }

    /**
     * Remembers the first node that matches the predicate. apply returns true until a match is
     * found, so it can serve as a "keep walking" flag. After a match the predicate is never called
     * again.
     */
    static protected class PredicateMatcher<N> implements Function<N, Boolean>
    {
        private Predicate<N> searchPredicate;
        private N result;

        public PredicateMatcher(Predicate<N> searchPredicate)
        {
            this.searchPredicate = searchPredicate;
        }

        public Boolean apply(N node)
        {
            if (result == null && searchPredicate.apply(node))
            {
                result = node;
            }
            return result == null;
        }

        public N getResult()
        {
            return result;
        }
    }

    /**
     * A node's successors are fetched lazily, on the call to next() or hasNext() that follows its
     * return. That is why prune() between calls can stop them from being queued. Ids are recorded
     * only when successors are queued; the start nodes are not recorded.
     */
    static protected class DefaultGraphIterator<E, ID> implements GraphIterator<E>
    {

        private final Set<ID> nodesSeenOrQueued = new HashSet<ID>();
        private final LinkedList<E> nodeQueue = new LinkedList<E>();
        private final Function<E, Collection<E>> nextNodeProvider;
        private final Function<E, ID> nodeIdExtractor;
        private final NodeInserter<E> nodeInserter;
        private E currentNode;
        private Collection<E> currentNodeNextNodes = null;
        private boolean pruneCurrentNode = false;

        public DefaultGraphIterator(Collection<E> fromNodes,
                                    Function<E, Collection<E>> nextNodeProvider,
                                    Function<E, ID> nodeIdExtractor,
                                    NodeInserter<E> nodeInserter)
        {
            this.nextNodeProvider = nextNodeProvider;
            this.nodeIdExtractor = nodeIdExtractor;
            this.nodeInserter = nodeInserter;
            nodeQueue.addAll(fromNodes);
        }

        /**
         * An empty queue does not mean the walk is over. The current node's successors are
         * computed here to find out, and cached so next() does not call the provider again.
         */
        public boolean hasNext()
        {
            if (!nodeQueue.isEmpty())
            {
                return true;
            }
            if (currentNode != null && !pruneCurrentNode && currentNodeNextNodes == null)
            {
                currentNodeNextNodes = getNextNodes();
            }
            return (currentNodeNextNodes != null && !currentNodeNextNodes.isEmpty());
        }

        /**
         * Drops nodes whose id is already queued or seen, and repeats within this batch, keeping
         * first occurrences in order. With no extractor every node passes unfiltered. A null
         * collection gives an empty list.
         */
        private Collection<E> filterQueuedAndSeenNodes(Collection<E> nodes)
        {
            Collection<E> result = new ArrayList<E>();
            if (nodes != null && nodeIdExtractor != null)
            {
                Set<ID> nextNodesSeen = new HashSet<ID>();
                for (Iterator<E> it = nodes.iterator(); it.hasNext();)
                {
                    E node = it.next();

                    ID nodeID = nodeIdExtractor.apply(node);
                    // add returns false for an id already taken in this batch, e.g. [A,B,A] with
                    // nothing seen yields [A,B].
                    if (!nodesSeenOrQueued.contains(nodeID)
                            && nextNodesSeen.add(nodeID))
                    {
                        result.add(node);
                    }
                }
            }
            else if (nodes != null)
            {
                result.addAll(nodes);
            }
            return result;
        }

        /**
         * Ids are recorded when a node is queued, not when it is returned, so a node reached by
         * two paths is queued only once.
         */
        private void queueNodes(Collection<E> nodes)
        {
            nodeInserter.insertNextNodes(nodeQueue, nodes);
            if (nodeIdExtractor != null)
            {
                for (E node : nodes)
                {
                    nodesSeenOrQueued.add(nodeIdExtractor.apply(node));
                }
            }
        }

        private Collection<E> getNextNodes()
        {
            Collection<E> nextNodes = nextNodeProvider.apply(currentNode);
            return filterQueuedAndSeenNodes(nextNodes);
        }

        /**
         * Successors of the previously returned node are queued first, unless it was pruned. The
         * prune flag and cache are then reset, so a later prune applies only to the node returned
         * here.
         */
        public E next()
        {
            if (currentNode != null && !pruneCurrentNode)
            {
                if (currentNodeNextNodes == null) {
                    // Reuses the list hasNext() may already have computed, so the provider runs
                    // once per node.
                    currentNodeNextNodes = getNextNodes();
                }
                if (currentNodeNextNodes != null)
                {
                    queueNodes(currentNodeNextNodes);
                }
            }
            pruneCurrentNode = false;
            currentNodeNextNodes = null;
            if (!nodeQueue.isEmpty())
            {
                currentNode = nodeQueue.poll();
                return currentNode;
            }
            throw new NoSuchElementException("The graph iterator is depleted, no next item is available");
        }

        public void remove()
        {
            throw new UnsupportedOperationException("removing elements from a the graph isn't supported");
        }

        /**
         * Applies to the node most recently returned by next(). Its successors are never queued,
         * and any list hasNext() already computed for it is discarded.
         */
        public void prune()
        {
            pruneCurrentNode = true;
            currentNodeNextNodes = null; // Just in case prune was called mid-way after again
        }
    }

    /**
     * Creates a graph iterator that iterates (from top to bottom) using a depth first algorithm.
     *
     * @param <N> The node type
     * @param <ID> The id type of a node
     * @param fromNodes The initial nodes to iterate from
     * @param nextNodeProvider A function which provides the nodes to continue the search with
     * @param nodeIdExtractor A function that extracts the id from the node. Can be null if the extractor is a simple function f(x) = x
     * @return The graph iterator
     */
    static public <N, ID> GraphIterator<N> iterateDepthFirst(Collection<N> fromNodes,
                                                              Function<N, Collection<N>> nextNodeProvider,
                                                              Function<N, ID> nodeIdExtractor)
    {
        return new DefaultGraphIterator<N, ID>(fromNodes, nextNodeProvider, nodeIdExtractor, new DepthFirstNodeInserter<N>());
    }

    /**
     * Creates a graph iterator that iterates (from top to bottom) using a breadth first algorithm.
     *
     * @param <N> The node type
     * @param <ID> The id type of a node
     * @param fromNodes The initial nodes to iterate from
     * @param nextNodeProvider A function which provides the nodes to continue the search with
     * @param nodeIdExtractor A function that extracts the id from the node. Can be null if the extractor is a simple function f(x) = x
     * @return The graph iterator
     */
    static public <N, ID> GraphIterator<N> iterateBreadthFirst(Collection<N> fromNodes,
                                                                Function<N, Collection<N>> nextNodeProvider,
                                                                Function<N, ID> nodeIdExtractor)
    {
        return new DefaultGraphIterator<N, ID>(fromNodes, nextNodeProvider, nodeIdExtractor, new BreadthFirstNodeInserter<N>());
    }

}
