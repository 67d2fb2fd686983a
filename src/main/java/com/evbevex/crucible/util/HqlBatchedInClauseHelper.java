package com.evbevex.crucible.util;

import com.atlassian.fisheye.StoppableVisitor;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;

/**
 * Runs a query whose in-clause parameter holds more values than a database takes at once, in batches.
 */
public class HqlBatchedInClauseHelper<T> {
    /**
     * This is the most values bound to the parameter in one query run.
     */
    static final int BATCH_SIZE = 500;

    private final Query query;
    private final String parameter;
    private final List<T> values;

    public HqlBatchedInClauseHelper(Query query, String parameter, List<T> values) {
        this.query = query;
        this.parameter = parameter;
        this.values = values;
    }

    /**
     * Shows each row to the visitor until it returns false.
     * @param stopOnEmptyBatch stop after the first batch with no rows
     */
    public <R> void execute(StoppableVisitor<R> visitor, boolean stopOnEmptyBatch) {
        // For example, 1,200 values run as batches of 500, 500 and 200. An empty list runs no
        // query and visits nothing.
        for (int i = 0; i < values.size(); i += BATCH_SIZE) {
            // The same query is reused, with the parameter rebound for each batch.
            query.setParameterList(parameter, values.subList(i, Math.min(values.size(), i + BATCH_SIZE)));
            List<?> rows = query.list();
            // With stopOnEmptyBatch, later batches are never run once one batch returns no rows.
            if (rows.isEmpty() && stopOnEmptyBatch) {
                return;
            }
            for (Object row : rows) {
                if (!visitor.visit((R) row)) {
                    return;
                }
            }
        }
    }

    public <R> List<R> executeAndFetchAll() {
        final List<R> all = new ArrayList<R>();
        execute(new StoppableVisitor<R>() {
            @Override
            public boolean visit(R row) {
                // add always returns true here, so every row of every batch is collected.
                return all.add(row);
            }
        }, false);
        return all;
    }

    /** Runs an update or delete over all the values; the number of rows changed. */
    public int executeUpdate() {
        int changed = 0;
        for (int i = 0; i < values.size(); i += BATCH_SIZE) {
            query.setParameterList(parameter, values.subList(i, Math.min(values.size(), i + BATCH_SIZE)));
            // Counts are summed across batches. An empty list of values gives 0.
            changed += query.executeUpdate();
        }
        return changed;
    }
}
