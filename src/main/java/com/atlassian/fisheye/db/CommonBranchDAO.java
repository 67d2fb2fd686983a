/*
 * Persists branches in the store reached through the handle, one entry per branch name under the
 * BRANCHES tag. exists goes through load, and store with replace false goes through exists, so
 * both read the entry before deciding. loadAll builds a Branch on each pass of its loop, and
 * delete reports whether the entry was there before removing it. Every IOException from the store
 * is rethrown as an unchecked DbException.
 */
package com.atlassian.fisheye.db;

import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.obfuscate.idb.I;
import com.evbevex.obfuscate.idb.ac;
import com.evbevex.obfuscate.idb.y;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Branches kept in the cache store as (BRANCHES, name, first changeset id).
 */
public class CommonBranchDAO implements BranchDAO {
    private static final I BRANCHES = new I("branches");

    private final InfinityDbHandle dbh;

    public CommonBranchDAO(InfinityDbHandle dbh, CommonStringTables stringTables) {
        this.dbh = dbh;
    }

    @Override
    public Branch load(String name) {
        try {
            y cu = y.a().a(BRANCHES).b(name);
            int pl = cu.e();
            // Returns null when the store has no entry for the name.
            return dbh.get().a(cu, pl) ? new Branch(name, cu.m(pl), null) : null;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    @Override
    public boolean exists(String name) {
        return load(name) != null;
    }

    @Override
    public void store(Branch branch, boolean replace) {
        // With replace false an existing branch is kept. The existence check is a full load, made
        // as a separate call before the write.
        if (!replace && exists(branch.getName())) {
            return;
        }
        try {
            y cu = y.a().a(BRANCHES).b(branch.getName());
            int pl = cu.e();
            String csid = branch.getFirstChangeSetId();
            dbh.get().e(cu.b(csid == null ? "" : csid), pl);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    @Override
    public Set<Branch> loadAll() {
        // A LinkedHashSet keeps branches in the order the loop reads them.
        Set<Branch> branches = new LinkedHashSet<Branch>();
        try {
            ac db = dbh.get();
            y cu = y.a().a(BRANCHES);
            while (db.a(cu, 1)) {
                branches.add(new Branch(cu.m(1), cu.m(2), null));
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return branches;
    }

    @Override
    public boolean delete(String name) {
        try {
            y cu = y.a().a(BRANCHES).b(name);
            // Whether the entry existed is read before the removal, so the result tells the caller
            // if anything was deleted.
            boolean existed = dbh.get().a(cu, cu.e());
            dbh.get().c((Object) y.a().a(BRANCHES).b(name));
            return existed;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}
