/*
 * Analyzer for free-text fields: StandardTokenizer splits the input into words and LowerCaseFilter
 * lowers each one, so "Fix" and "fix" match. Both use the shared VERSION.
 */
package com.evbevex.fisheye.lucene;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/**
 * Splits free text into lower-cased words.
 */
public final class FreeTextAnalyzer extends Analyzer {
    @Override
    public TokenStream tokenStream(String fieldName, Reader reader) {
        return new LowerCaseFilter(LuceneConnection.VERSION, new StandardTokenizer(LuceneConnection.VERSION, reader));
    }
}
