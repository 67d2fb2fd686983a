/*
 * Analyzer that emits the whole input as one lower-cased token, so "CR-12" is indexed as the
 * single term "cr-12" and matches regardless of case. The field name is ignored.
 */
package com.evbevex.fisheye.lucene;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * Keeps a value whole, lower-cased (ids such as CR-12).
 */
public final class LowerCaseAnalyser extends Analyzer {
    @Override
    public TokenStream tokenStream(String fieldName, Reader reader) {
        return new LowerCaseFilter(LuceneConnection.VERSION, new KeywordTokenizer(reader));
    }
}
