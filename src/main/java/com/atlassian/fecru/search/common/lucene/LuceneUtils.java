package com.atlassian.fecru.search.common.lucene;

import com.evbevex.fisheye.lucene.LuceneConnection;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;

/**
 * Lucene helpers of the search indexes.
 */
public class LuceneUtils {
    /** An analyzer that analyzes each field with the given one unless a field is given its own. */
    public static PerFieldAnalyzerWrapper createPerFieldAnalyzer(Analyzer defaultAnalyzer) {
        return new PerFieldAnalyzerWrapper(defaultAnalyzer);
    }

    /**
     * Fields named in fieldAnalyzers use their own analyzer, and every other field uses the
     * default.
     */
    public static PerFieldAnalyzerWrapper createPerFieldAnalyzer(Analyzer defaultAnalyzer,
                                                                 Map<String, Analyzer> fieldAnalyzers) {
        return new PerFieldAnalyzerWrapper(defaultAnalyzer, fieldAnalyzers);
    }

    /** Loads only the field of a document. */
    public static FieldSelector singleFieldSelector(String field) {
        return new MapFieldSelector(field);
    }

    /**
     * Loads only the named fields of a document.
     */
    public static FieldSelector multipleFieldsSelector(String... fields) {
        return new MapFieldSelector(fields);
    }

    /** A query of the text in the field, in query syntax; text that is no query is searched as words. */
    public static Query generateParsedQuery(String text, String field, Analyzer analyzer) {
        QueryParser parser = new QueryParser(LuceneConnection.VERSION, field, analyzer);
        try {
            // First tries the text as query syntax, e.g. "foo AND bar".
            return parser.parse(text);
        } catch (ParseException e) {
            try {
                // Escaping the special characters turns the text into plain words, so "foo(" no
                // longer fails on the unbalanced parenthesis.
                return parser.parse(QueryParser.escape(text));
            } catch (ParseException again) {
                // An empty BooleanQuery has no clauses, so text that fails even when escaped gives
                // no hits.
                return new BooleanQuery();
            }
        }
    }

    /** A query of the words of the text, in order, in the field. */
    public static Query parsePhrase(String text, String field, Analyzer analyzer) {
        PhraseQuery phrase = new PhraseQuery();
        try {
            // The stream may be the analyzer's reused one, so it is reset before reading and ended
            // and closed afterwards.
            TokenStream tokens = analyzer.reusableTokenStream(field, new StringReader(text));
            CharTermAttribute term = tokens.addAttribute(CharTermAttribute.class);
            tokens.reset();
            while (tokens.incrementToken()) {
                // Each token goes at the next position, so hits need the words in this order and
                // adjacent. Text with no tokens leaves the phrase with no terms.
                phrase.add(new Term(field, term.toString()));
            }
            tokens.end();
            tokens.close();
        } catch (IOException e) {
            // Wrapped unchecked so callers need not declare IOException.
            throw new IllegalStateException(e);
        }
        return phrase;
    }
}
