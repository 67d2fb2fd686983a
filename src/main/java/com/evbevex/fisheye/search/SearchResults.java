/*
 * Holds the revisions a query matched and its return clause, and reads them back through cursors
 * that start at a given index. Both iterator kinds share Cursor's index. Rows compute their column
 * values from the return clause each time a value is read, so nothing is precomputed.
 */
package com.evbevex.fisheye.search;

import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.query.ReturnClause;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * The results of a query: revisions, or rows of the query's return clause made from them.
 */
public class SearchResults {
    /**
     * Null when the query has no return clause. hasTabularResults then gives false, and rows must
     * not be read, since ResultRow dereferences it.
     */
    private final ReturnClause returnClause;
    private final List<FileRevision> revisions;

    public SearchResults(ReturnClause returnClause, List<FileRevision> revisions) {
        this.returnClause = returnClause;
        this.revisions = revisions;
    }

    public int getRevisionCount() {
        return revisions.size();
    }

    public boolean hasTabularResults() {
        return returnClause != null;
    }

    public ReturnClause getReturnClause() {
        return returnClause;
    }

    public TabularResultsIterator iterateData(int start) {
        return new TabularResultsIterator(start);
    }

    public RevisionResultsIterator iterateRevisions(int start) {
        return new RevisionResultsIterator(start);
    }

    /**
     * Keeps the index of the next revision. A start at or past the size gives an empty iteration.
     */
    private class Cursor {
        int next;

        Cursor(int start) {
            next = start;
        }

        public boolean hasNext() {
            return next < revisions.size();
        }
    }

    public class RevisionResultsIterator extends Cursor {
        RevisionResultsIterator(int start) {
            super(start);
        }

        /**
         * Does not check hasNext, so reading past the end throws IndexOutOfBoundsException from
         * the list.
         */
        public FileRevision nextItem() {
            return revisions.get(next++);
        }
    }

    public class TabularResultsIterator extends Cursor {
        TabularResultsIterator(int start) {
            super(start);
        }

        public ResultRow nextRow() {
            // Each call moves the shared index forward by one and wraps that revision in a new
            // row.
            return new ResultRow(revisions.get(next++));
        }
    }

    /** A row: the return clause's fields of one revision. */
    public class ResultRow {
        private final FileRevision revision;

        ResultRow(FileRevision revision) {
            this.revision = revision;
        }

        /**
         * Evaluates column c on the revision at each call, so reading a column twice computes it
         * twice.
         */
        private Object get(int c) {
            return returnClause.getField(c).valueOf(revision);
        }

        public String getString(int c) {
            Object v = get(c);
            // A null value stays null rather than becoming the string "null".
            return v == null ? null : v.toString();
        }

        public Instant getDate(int c) {
            // Matches DATE columns, whose values are Instants; any other column type throws
            // ClassCastException.
            return (Instant) get(c);
        }

        public int getInt(int c) {
            // Unboxes the value, so a null value throws NullPointerException and a column that is
            // not INTEGER throws ClassCastException.
            return (Integer) get(c);
        }

        public String[] getStringArray(int c) {
            return (String[]) get(c);
        }

        @SuppressWarnings("unchecked")
        public List<Map<String, String>> getMapArray(int c) {
            return (List<Map<String, String>>) get(c);
        }
    }
}
