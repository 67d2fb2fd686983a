package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idb.I;
import com.evbevex.obfuscate.idb.ac;
import com.evbevex.obfuscate.idb.y;

import java.io.IOException;

/**
 * A table of distinct strings, each with a numeric id (from 1 up) kept in the cache store both ways.
 */
public class UniqueStringTable {
    private final InfinityDbHandle dbh;
    private final I stringToId;
    private final I idToString;

    public UniqueStringTable(InfinityDbHandle dbh, String name) {
        this.dbh = dbh;
        // Each name gets its own two item classes; two tables built with the same name share their
        // strings and ids.
        this.stringToId = new I(name + ".s2i");
        this.idToString = new I(name + ".i2s");
    }

    /** The id of a string, or -1 when it is not in the table. */
    public synchronized long find(String s) {
        if (s == null) {
            // A null string is answered without touching the store.
            return -1;
        }
        try {
            y cu = y.a().a(stringToId).b(s);
            int pl = cu.e();
            return dbh.get().a(cu, pl) ? cu.v(pl) : -1;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /** The id of a string, adding it first when it is not in the table. */
    public synchronized long add(String s) {
        if (s == null) {
            // null is stored as the empty string, so add(null) and add("") give the same id and
            // get never returns null for it.
            s = "";
        }
        // The lookup and insert run under this object's lock, so calls on the same instance never
        // give one string two ids.
        long id = find(s);
        if (id != -1) {
            return id;
        }
        try {
            ac db = dbh.get();
            y cu = y.a().a(idToString);
            int pl = cu.e();
            cu.j();
            // The new id is one more than the id found, or 1 when none is found: found 5 gives 6.
            id = db.c(cu, pl) ? cu.v(pl) + 1 : 1;
            // Both directions are written so find and get agree; nothing is committed here.
            db.b(y.a().a(idToString).b(id).b(s));
            db.b(y.a().a(stringToId).b(s).b(id));
            return id;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /** Is shown each string with its id; returning false ends the walk. */
    public interface Visitor {
        boolean visit(long id, String value);
    }

    /** Shows the strings from an id on, by id. */
    public synchronized void visit(Visitor visitor, long startId) {
        try {
            y cu = y.a().a(idToString).b(startId - 1).j();
            while (dbh.get().a(cu, 1)) {
                if (!visitor.visit(cu.v(1), cu.m(2))) {
                    return;
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /** The string of an id, or null when no string has it. */
    public synchronized String get(long id) {
        try {
            y cu = y.a().a(idToString).b(id);
            int pl = cu.e();
            return dbh.get().a(cu, pl) ? cu.m(pl) : null;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}
