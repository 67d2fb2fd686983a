package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.FileRevision;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed EyeQL query:
 * <pre>select revisions [from (dir|file) PATH] [where COND] [return FIELD, ...]</pre>
 * COND joins with "and", "or", "not" and parentheses the terms {@code author = NAME},
 * {@code author in (NAME, ...)}, {@code csid = ID}, {@code comment matches "TEXT"} (case-insensitive) and
 * {@code is head|added|deleted}.
 */
public class FishQuery {
    /** Whether a revision is the newest of its path, as the query's cache says. */
    public interface HeadTest {
        boolean isHead(FileRevision revision);
    }

    /**
     * A token is a quoted string, one of ( ) , =, or any run of other non-space characters. Quoted
     * strings have no escapes, so a quote cannot appear inside its own kind. Whitespace between
     * tokens is skipped.
     */
    private static final Pattern TOKEN = Pattern.compile("\\s*(\"[^\"]*\"|'[^']*'|[(),=]|[^\\s(),=]+)");

    private final List<String> tokens = new ArrayList<String>();
    private int pos;
    private Path fromPath = Path.ROOT;
    private boolean fromFile;
    /**
     * With no where clause, every revision in the from path passes.
     */
    private Predicate<Object[]> where = x -> true;
    private ReturnClause returnClause;
    private String repositoryName;

    /** The query of that text, or null with the syntax errors added to errors. */
    public static FishQuery parse(String query, List<String> errors) {
        FishQuery q = new FishQuery();
        Matcher m = TOKEN.matcher(query);
        while (m.lookingAt()) {
            q.tokens.add(m.group(1));
            m.region(m.end(), query.length());
        }
        try {
            if (!query.substring(m.regionStart()).trim().isEmpty()) {
                throw new IllegalArgumentException("unexpected text: " + query.substring(m.regionStart()).trim());
            }
            q.parse();
            return q;
        } catch (IllegalArgumentException e) {
            errors.add("Syntax error in query: " + e.getMessage());
            return null;
        }
    }

    /**
     * The parts must come in this order: from, then where, then return.
     */
    private void parse() {
        expect("select");
        expect("revisions");
        if (accept("from")) {
            fromFile = accept("file");
            if (!fromFile) {
                expect("dir");
            }
            // The path is a single token, so a path with spaces must be quoted.
            fromPath = new Path(value());
        }
        if (accept("where")) {
            where = or();
        }
        if (accept("return")) {
            returnClause = new ReturnClause();
            do {
                String field = next();
                // ReturnClause.add reports an unknown field by returning false.
                if (!returnClause.add(field)) {
                    throw new IllegalArgumentException("unknown field " + field);
                }
            } while (accept(","));
        }
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("unexpected " + tokens.get(pos));
        }
    }

    /**
     * or binds loosest, then and, then not. So "not a and b or c" reads as ((not a) and b) or c.
     */
    private Predicate<Object[]> or() {
        Predicate<Object[]> p = and();
        while (accept("or")) {
            p = p.or(and());
        }
        return p;
    }

    private Predicate<Object[]> and() {
        Predicate<Object[]> p = term();
        while (accept("and")) {
            p = p.and(term());
        }
        return p;
    }

    private Predicate<Object[]> term() {
        // not applies only to the next term: in "not is head and is added" only the head test is
        // negated.
        if (accept("not")) {
            return term().negate();
        }
        if (accept("(")) {
            Predicate<Object[]> p = or();
            expect(")");
            return p;
        }
        String word = next();
        if (word.equals("is")) {
            String what = next();
            switch (what) {
                case "head": return x -> ((HeadTest) x[1]).isHead(rev(x));
                case "added": return x -> rev(x).isAdded();
                // "dead" is accepted as another word for "deleted".
                case "deleted": case "dead": return x -> rev(x).isDead();
                default: throw new IllegalArgumentException("unknown state " + what);
            }
        }
        // This must come before the single author test, so that "author in (...)" is not parsed as
        // "author = ...".
        if (word.equals("author") && accept("in")) {
            expect("(");
            List<String> names = new ArrayList<String>();
            do {
                names.add(value());
            } while (accept(","));
            expect(")");
            return x -> names.contains(rev(x).getAuthor());
        }
        if (word.equals("comment")) {
            expect("matches");
            // A substring test after lower-casing both sides in the default locale. Revisions
            // without a comment never match.
            String text = value().toLowerCase();
            return x -> rev(x).getComment() != null && rev(x).getComment().toLowerCase().contains(text);
        }
        // Exact, case-sensitive equality with the author or the changeset id.
        if (word.equals("author") || word.equals("csid")) {
            expect("=");
            String v = value();
            return word.equals("author") ? x -> v.equals(rev(x).getAuthor()) : x -> v.equals(rev(x).getChangeSetId());
        }
        throw new IllegalArgumentException("unexpected " + word);
    }

    /**
     * x holds {revision, HeadTest} in that order, as built in matches.
     */
    private static FileRevision rev(Object[] x) {
        return (FileRevision) x[0];
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("unexpected end of query");
        }
        return tokens.get(pos++);
    }

    private String value() {
        String v = next();
        return v.length() > 1 && (v.startsWith("\"") || v.startsWith("'")) ? v.substring(1, v.length() - 1) : v;
    }

    private boolean accept(String word) {
        // Keywords match without regard to case, so SELECT and select both work, while values keep
        // their case.
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("expected " + word + (pos < tokens.size() ? " at " + tokens.get(pos) : ""));
        }
    }

    /** Whether the revision is one the query selects (a file revision; directories are not selected). */
    public boolean matches(FileRevision revision, HeadTest heads) {
        Path path = revision.getPath();
        // The from test runs before the where predicate, so where terms only see revisions inside
        // the from path. "from file" needs an equal path; "from dir" takes any path that
        // isAncestor accepts.
        return revision.getFileType() != 2 && (fromFile ? fromPath.equals(path) : fromPath.isAncestor(path))
                && where.test(new Object[] {revision, heads});
    }

    /** The repository the query runs on, for the clauses that need its name. */
    public void setRepositoryName(String repositoryName) {
        // Clauses set through setWhereClause read this at match time, so it may be set before or
        // after that call.
        this.repositoryName = repositoryName;
    }

    /** Selects the revisions the clause holds for, in place of a parsed where clause. */
    public void setWhereClause(Clause clause) {
        where = x -> clause.matches(repositoryName, rev(x));
    }

    public void setReturnClause(ReturnClause returnClause) {
        this.returnClause = returnClause;
    }

    /** The return clause, or null when the query returns revisions. */
    public ReturnClause getReturnClause() {
        return returnClause;
    }
}
