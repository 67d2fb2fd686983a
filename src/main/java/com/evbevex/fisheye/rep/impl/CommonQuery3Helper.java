/*
 * Builds Query3 trees that select revisions by path, directory, branch, tag, head status or
 * deletion, each term clause reading one CommonSchema index. It also walks an index to report
 * which of its terms the matching revisions carry. Path terms are lower-cased for case-insensitive
 * repositories; branch terms are used as given.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.OrQuery3;
import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.infinitydb.query3.Query3Params;
import com.evbevex.fisheye.infinitydb.query3.TermQuery3;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idb.I;
import com.evbevex.obfuscate.idb.V;
import com.evbevex.obfuscate.idb.ac;
import com.evbevex.obfuscate.idb.y;

import java.io.IOException;
import java.util.Locale;

/**
 * The revision queries the caches run, over the indexes CommonRevInfoDAO writes.
 */
public class CommonQuery3Helper {

    /** Is shown each term; returning false ends the walk. */
    public interface StringVisitor {
        boolean visit(String term);
    }

    private static TermQuery3 path(I index, Path path, boolean caseSensitive) {
        // Uses the same lower-casing rule as CommonDirInfoDAO.key, Locale.US, so "Src/A" and
        // "src/a" give the same term.
        String p = caseSensitive ? path.getPath() : path.getPath().toLowerCase(Locale.US);
        // Path terms carry the name "pathDB" and tag terms "tagDB", matching the
        // CommonStringTables fields; branch and flag terms pass null.
        return new TermQuery3(index, p, "pathDB");
    }

    private static OrQuery3 onBranch(String branch) {
        // A revision counts as on the branch if either the modified-on-branch index or the
        // unmodified-on-branch index lists it for that branch.
        return new OrQuery3()
                .addClause(new TermQuery3(CommonSchema.E_MOD_ON_BRANCH_TO_REVID, branch, null))
                .addClause(new TermQuery3(CommonSchema.E_UNMOD_ON_BRANCH_TO_REVID, branch, null));
    }

    public static AndQuery3 findRevisionsUnderDirAndQuery3(Path dir, boolean caseSensitive) {
        // Queries for revisions under a directory read the parent-paths index, while those for
        // revisions in a directory read the full-dir index.
        return new AndQuery3().addClause(path(CommonSchema.E_PARENTPATHS_TO_REVID, dir, caseSensitive));
    }

    public static AndQuery3 findRevisionsUnderDirAndBranchAndQuery3(Path dir, String branch, boolean caseSensitive) {
        // addClause returns the AndQuery3, so clauses chain; the branch clause added here is
        // itself an OR.
        return findRevisionsUnderDirAndQuery3(dir, caseSensitive).addClause(onBranch(branch));
    }

    public static AndQuery3 findRevisionsAtPathQuery3(Path path, boolean caseSensitive) {
        return new AndQuery3().addClause(path(CommonSchema.E_PATH_ID_TO_REVID, path, caseSensitive));
    }

    public static AndQuery3 findRevisionsAtPathBranchQuery3(Path path, String branch, boolean caseSensitive) {
        return findRevisionsAtPathQuery3(path, caseSensitive).addClause(onBranch(branch));
    }

    public static AndQuery3 findHeadRevisionsInDirAndBranchAndQuery3(Path dir, String branch, boolean caseSensitive) {
        return new AndQuery3().addClause(path(CommonSchema.E_FULLDIR_TO_REVID, dir, caseSensitive))
                .addClause(headOnBranchQuery3(branch));
    }

    public static AndQuery3 findRevisionsInDirAndTagAndQuery3(Path dir, String tag, boolean caseSensitive) {
        return new AndQuery3().addClause(path(CommonSchema.E_FULLDIR_TO_REVID, dir, caseSensitive))
                .addClause(atTagQuery3(tag));
    }

    public static AndQuery3 findRevisionsAtPathAndTagQuery3(Path path, String tag, boolean caseSensitive) {
        return findRevisionsAtPathQuery3(path, caseSensitive).addClause(atTagQuery3(tag));
    }

    public static AndQuery3 findHeadRevisionsAtPathAndBranchQuery3(Path path, String branch, boolean caseSensitive) {
        return findRevisionsAtPathQuery3(path, caseSensitive).addClause(headOnBranchQuery3(branch));
    }

    public static Query3 atTagQuery3(String tag) {
        return new TermQuery3(CommonSchema.E_TAG_TO_REVID, tag, "tagDB");
    }

    public static Query3 headOnBranchQuery3(String branch) {
        return new TermQuery3(CommonSchema.E_HEAD_IN_BRANCH_TO_REVID, branch, null);
    }

    public static Query3 headOnAnyBranchQuery3() {
        return new TermQuery3(CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS, null, null);
    }

    public static Query3 findDeletedRevisionsQuery3() {
        return new TermQuery3(CommonSchema.E_ISDELETED_TO_REVID, null, null);
    }

    public static Query3 branchPointQuery3(String branch) {
        return new TermQuery3(CommonSchema.E_BP_ON_BRANCH_TO_REVID, branch, null);
    }

    /**
     * Shows each distinct string term of an index (items (index, term, revid)) that one of the query's
     * revisions has.
     */
    public static void visitMatchingStringTerms(ac db, CommonStringTables stringTables, Query3 query, I index,
                                                StringVisitor visitor) {
        try {
            // The query is evaluated once into revids, and each index item's revid is then tested
            // against it.
            ac revids = query.asItemSpace(new Query3Params(db, stringTables));
            try {
                y cu = y.a().a(index);
                // Items are (index, term, revid), so the reads below take position 1 as the term
                // and position 2 as the revid.
                while (db.a(cu, 1)) {
                    String term = cu.m(1);
                    if (revids.a_(y.a().b(cu.v(2)))) {
                        // A false from the visitor returns at once; the finally block still runs.
                        if (!visitor.visit(term)) {
                            return;
                        }
                        cu.d(2).j();
                    }
                }
            } finally {
                // Only a V result gets the extra call on the way out; other results are left as
                // they are.
                if (revids instanceof V) {
                    ((V) revids).d();
                }
            }
        } catch (IOException e) {
            // IOException from evaluating the query or walking the index is rethrown as
            // DbException.
            throw new DbException(e);
        }
    }
}
