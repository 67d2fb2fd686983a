/*
 * Holds one ancestry link of a revision: a Type plus the list of ancestor revision ids. The codes
 * 1 to 4 are the stored form of each Type and are converted with getValue and fromValue. fromCu
 * builds a link from stored items through the ac and y types.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.obfuscate.idb.ac;
import com.evbevex.obfuscate.idb.y;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;

/**
 * How a revision descends from its ancestor revisions: directly, as a branch point, a copy or a move.
 */
public class AncestorLink {
    public enum Type {
        DIRECT(1), BRANCHPOINT(2), COPY(3), MOVE(4);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * A linear search over the four constants; any other code, such as 0, throws
         * IllegalArgumentException rather than returning null.
         */
        public static Type fromValue(int value) {
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("No ancestor link type " + value);
        }
    }

    private final Type type;
    private final IntList revids;

    public AncestorLink(Type type, IntList revids) {
        this.type = type;
        this.revids = revids;
    }

    public AncestorLink(Type type, int[] revids) {
        this(type, new IntArrayList(revids));
    }

    /**
     * Reads the link whose first item cu is on: the items (..., ancestor revid, type) sharing cu's first pl
     * components.
     */
    public static AncestorLink fromCu(ac db, y cu, int pl) throws IOException {
        IntList revids = new IntArrayList();
        // The type is read once, before the loop moves cu, and applies to every revid gathered
        // afterwards.
        Type type = Type.fromValue((int) cu.v(cu.w(pl)));
        // Because this is a do-while, the item cu is on is added before db.a is first called, so a
        // link always holds at least one revid. Collection stops when db.a returns false.
        do {
            revids.add((int) cu.v(pl));
        } while (db.a(cu, pl));
        return new AncestorLink(type, revids);
    }

    public Type getType() {
        return type;
    }

    public IntList getRevids() {
        return revids;
    }

    public boolean isDirect() {
        return type == Type.DIRECT;
    }

    public boolean isBranchPoint() {
        return type == Type.BRANCHPOINT;
    }

    public boolean isCopy() {
        return type == Type.COPY;
    }

    public boolean isMove() {
        return type == Type.MOVE;
    }

    @Override
    public String toString() {
        // Prints something like DIRECT[12, 15], since IntArrayList's toString lists its ints in
        // brackets.
        return type + "" + revids;
    }
}
