/*
 * Reads and writes the attribute values of one entity, named by the entity class and id given at
 * construction, in the store it is handed. Each method builds its key from getPk, then extends it
 * by the attribute. The typed getters go through getValue and fall back to their default when it
 * returns false; the typed updaters wrap the value and go through updateValue. The list getters
 * gather values until the store call returns false. Index updates go to SimpleIndex, whose insert
 * writes two keys, one led by the entity and one led by the index class.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.obfuscate.idb.I;
import com.evbevex.obfuscate.idb.ac;
import com.evbevex.obfuscate.idb.p;
import com.evbevex.obfuscate.idb.y;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One entity of the store, seen as attributes and their values: the items (entity class, id, attribute,
 * value...). An update replaces all values of the attribute.
 */
public class EavEntityCu {
    /**
     * Held, not owned: nothing in this class commits or closes it.
     */
    private final ac db;
    private final I entity;
    private final long id;

    public EavEntityCu(ac db, I entity, long id) {
        this.db = db;
        this.entity = entity;
        this.id = id;
    }

    /** The entity's key: (entity class, id). */
    public y getPk() {
        // Called anew in every method, including twice in updateValueIndex.
        return y.a().a(entity).b(id);
    }

    public boolean exists() throws IOException {
        y cu = getPk();
        return db.b(cu, cu.e());
    }

    /** Loads the first value of the attribute into value; false when it has none. */
    public boolean getValue(p attribute, y value) throws IOException {
        y cu = getPk().a(attribute);
        int pl = cu.e();
        // On false, value is left as the caller passed it, and the typed getters return their
        // default.
        if (!db.a(cu, pl)) {
            return false;
        }
        value.f().a(cu, pl);
        return true;
    }

    public long getLong(p attribute, long defaultValue) throws IOException {
        y value = y.a();
        return getValue(attribute, value) ? value.v(0) : defaultValue;
    }

    public int getInt(p attribute, int defaultValue) throws IOException {
        // The cast keeps only the low 32 bits, so a stored 4294967297 (2^32 + 1) comes back as 1.
        // An int default is widened, then narrowed, and so returns unchanged.
        return (int) getLong(attribute, defaultValue);
    }

    public String getString(p attribute, String defaultValue) throws IOException {
        y value = y.a();
        return getValue(attribute, value) ? value.m(0) : defaultValue;
    }

    public boolean getBoolean(p attribute, boolean defaultValue) throws IOException {
        y value = y.a();
        return getValue(attribute, value) ? value.s(0) : defaultValue;
    }

    /** Every string value of the attribute. */
    public List<String> getStrings(p attribute) throws IOException {
        List<String> result = new ArrayList<String>();
        y cu = getPk().a(attribute);
        int pl = cu.e();
        // Loops until the store call returns false, so an attribute with no values gives an empty
        // list, never null.
        while (db.a(cu, pl)) {
            result.add(cu.m(pl));
        }
        return result;
    }

    /** The strings of a table whose ids are the attribute's values. */
    public List<String> getStrings(UniqueStringTable table, p attribute) throws IOException {
        List<String> result = new ArrayList<String>();
        y cu = getPk().a(attribute);
        int pl = cu.e();
        while (db.a(cu, pl)) {
            // UniqueStringTable.get returns null for an id it does not hold, so the list may
            // contain nulls.
            result.add(table.get(cu.v(pl)));
        }
        return result;
    }

    public List<Integer> getInts(p attribute) throws IOException {
        List<Integer> result = new ArrayList<Integer>();
        y cu = getPk().a(attribute);
        int pl = cu.e();
        while (db.a(cu, pl)) {
            // Same 32-bit narrowing as getInt.
            result.add((int) cu.v(pl));
        }
        return result;
    }

    public void updateValue(p attribute, y value) throws IOException {
        y cu = getPk().a(attribute);
        int pl = cu.e();
        db.e(cu.a(value, 0), pl);
    }

    public void updateLong(p attribute, long value) throws IOException {
        updateValue(attribute, y.a().b(value));
    }

    public void updateInt(p attribute, int value) throws IOException {
        // Widened to long and stored as a long, so both getInt and getLong can read it back.
        updateLong(attribute, value);
    }

    /** Sets the string; null removes the attribute's values. */
    public void updateString(p attribute, String value) throws IOException {
        // A null value removes the values, so a later getString returns its default instead of a
        // stored null.
        if (value == null) {
            deleteValues(attribute);
        } else {
            updateValue(attribute, y.a().b(value));
        }
    }

    public void updateBoolean(p attribute, boolean value) throws IOException {
        updateValue(attribute, y.a((Object) value));
    }

    public void updateValueIndex(SimpleIndex index, y value) throws IOException {
        // clear runs before insert, so the values from earlier updates are gone, together with
        // their index keys, before the new value is written.
        index.clear(db, getPk());
        index.insert(db, getPk(), value);
    }

    public void updateLongIndex(SimpleIndex index, long value) throws IOException {
        updateValueIndex(index, y.a().b(value));
    }

    public void updateStringIndex(SimpleIndex index, String value) throws IOException {
        updateValueIndex(index, y.a().b(value));
    }

    public void deleteValues(p attribute) throws IOException {
        y cu = getPk().a(attribute);
        // The cast picks the store's Object overload of c, so the two lines call different methods
        // with the same key.
        db.c((Object) cu);
        db.c(cu);
    }
}
