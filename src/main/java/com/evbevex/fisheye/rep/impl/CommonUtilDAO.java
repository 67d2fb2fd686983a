/*
 * Reads and writes long-valued properties of a repository cache, kept by name under the PROPERTIES
 * item through the handle given at construction. The three methods start from the same
 * PROPERTIES-and-name key. Each one turns an IOException into a DbException, which must be
 * unchecked because none of them declares it.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idb.I;
import com.evbevex.obfuscate.idb.y;

import java.io.IOException;

/**
 * The named numeric properties of a repository cache (its scan state): (PROPERTIES, name, value).
 */
public class CommonUtilDAO {
    private static final I PROPERTIES = new I("properties");

    private final InfinityDbHandle dbh;

    public CommonUtilDAO(InfinityDbHandle dbh, CommonStringTables stringTables) {
        this.dbh = dbh;
    }

    public long getProperty(String name, long defaultValue) {
        try {
            y cu = y.a().a(PROPERTIES).b(name);
            int pl = cu.e();
            // A name that was never set gives back defaultValue, so only hasProperty can tell a
            // missing property from one stored with that value.
            return dbh.get().a(cu, pl) ? cu.v(pl) : defaultValue;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public boolean hasProperty(String name) {
        try {
            y cu = y.a().a(PROPERTIES).b(name);
            return dbh.get().a(cu, cu.e());
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void setProperty(String name, long value) {
        try {
            y cu = y.a().a(PROPERTIES).b(name);
            int pl = cu.e();
            dbh.get().e(cu.b(value), pl);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}
