package com.evbevex.fisheye.infinitydb;

import com.evbevex.obfuscate.idb.I;
import com.evbevex.obfuscate.idb.ac;
import com.evbevex.obfuscate.idb.p;
import com.evbevex.obfuscate.idb.y;

import java.io.IOException;

/**
 * An attribute of an entity that is also indexed: the entity's item (entity, id, attribute, value...) has the
 * index item (index class, value..., id) beside it.
 */
public class SimpleIndex {
    private final I indexClass;
    private final p attribute;

    public SimpleIndex(I indexClass, p attribute) {
        this.indexClass = indexClass;
        this.attribute = attribute;
    }

    public p getAttribute() {
        return attribute;
    }

    /** Adds a value of the entity pk (entity class, id). */
    public void insert(ac db, y pk, y value) throws IOException {
        // Existing values are not cleared, so repeated inserts give the entity several values; the
        // entity item and its index item must always be written and removed together.
        db.b(y.a().a(pk, 0).a(attribute).a(value, 0));
        db.b(y.a().a(indexClass).a(value, 0).a(pk, 1));
    }

    /** Removes every value of the entity pk, with its index items. */
    public void clear(ac db, y pk) throws IOException {
        y cu = y.a().a(pk, 0).a(attribute);
        int pl = cu.e();
        while (db.a(cu, pl)) {
            // The index item is built from the current value before that value's entity item is
            // removed.
            db.c(y.a().a(indexClass).a(cu, pl).a(pk, 1));
            db.c(cu);
        }
    }

    /**
     * Steps to the next entity indexed under key: val holds the id found last (empty to start) and gets the
     * next one.
     */
    public boolean nextInIndex(ac db, y key, y val) throws IOException {
        y cu = y.a().a(indexClass).a(key, 0);
        int pl = cu.e();
        cu.a(val, 0);
        if (!db.a(cu, pl)) {
            return false;
        }
        // val is written only when true is returned, so on false it still holds the last id found.
        val.f().a(cu, pl);
        return true;
    }
}
