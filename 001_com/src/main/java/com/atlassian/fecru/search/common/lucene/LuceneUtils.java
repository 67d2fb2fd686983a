package com.atlassian.fecru.search.common.lucene;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;

/**
 * Lucene helpers of the search indexes.
 */
public class LuceneUtils {
    /** An analyzer that analyzes each field with the given one unless a field is given its own. */
    public static PerFieldAnalyzerWrapper createPerFieldAnalyzer(Analyzer defaultAnalyzer) {
        return new PerFieldAnalyzerWrapper(defaultAnalyzer);
    }
}
