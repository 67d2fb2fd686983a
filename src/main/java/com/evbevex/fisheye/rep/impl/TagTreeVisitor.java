package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idb.ac;
import com.evbevex.obfuscate.idb.y;

import java.io.IOException;

/**
 * Walks the successors of a revision (the A_SUCCESSOR links of the revisions of a path).
 */
public class TagTreeVisitor {

    /** Is shown each later revision. */
    public interface DescendentVisitor {
        void visitDescendent(int revid) throws DbException, IOException;
    }

    private final ac db;

    public TagTreeVisitor(ac db) {
        this.db = db;
    }

    /** The successor of a revision, or -1. */
    public int findNextSuccessor(int revid) {
        try {
            y cu = y.a().a(CommonSchema.RevInfo.ENTITY).b(revid).a(CommonSchema.RevInfo.A_SUCCESSOR);
            int pl = cu.e();
            // -1 marks no successor. The stored value is narrowed to int.
            return db.a(cu, pl) ? (int) cu.v(pl) : -1;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /** The last revision of the successor chain (the revision itself when it has none). */
    public int findLastSuccessor(int revid) {
        int last = revid;
        // The walk stops at -1, or at a revision that names itself as its own successor.
        for (int next = findNextSuccessor(revid); next != -1 && next != last; next = findNextSuccessor(next)) {
            last = next;
        }
        return last;
    }

    /**
     * Calls the visitor for each later revision in chain order, but not for revid itself. An
     * IOException from the visitor is rethrown as DbException; a DbException passes through
     * unchanged.
     */
    public void visitSuccessors(int revid, DescendentVisitor visitor) throws DbException {
        try {
            int last = revid;
            for (int next = findNextSuccessor(revid); next != -1 && next != last; next = findNextSuccessor(next)) {
                visitor.visitDescendent(next);
                last = next;
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}
