package com.atlassian.crucible.activity.review;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Pieces of the queries on the review index.
 */
public class CrucibleQueryBuilder {
    /** Comments that are posted. */
    public static Query notDraft() {
        // Matches only documents holding the exact term commentDraft:false, so documents without
        // that field never match.
        return new TermQuery(new Term("commentDraft", "false"));
    }
}
