// Stand-in for the obfuscated embedded store com.evbevex.obfuscate.idb, written from its callers
// (CommonRevInfoDAO, BaseRevisionCache, InfinityDbUtil, Svn2Scanner). Not the maker's code.
package com.evbevex.obfuscate.idb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A cursor: a growable tuple of typed components (entity class, attribute, boolean, number,
 * string) that the callers build up, hand to an item space and read back. Offsets are component
 * positions: e() is the length, v/m/s read the component at an offset, w/n give the offset after it.
 * Every integral number (int or long) is one numeric component, so a value written as long can be
 * read back wherever an int was meant and vice versa.
 */
public final class y {
    /** Sorts after every component; j() appends it so that a backward step finds the last item. */
    private static final Object END = new Object() {
        @Override
        public String toString() {
            return "<end>";
        }
    };

    private static final int T_CLASS = 0;
    private static final int T_ATTRIBUTE = 1;
    private static final int T_BOOLEAN = 2;
    private static final int T_NUMBER = 3;
    private static final int T_STRING = 4;
    private static final int T_END = 5;

    /** Component by component; types order by their tag; a shorter tuple that is a prefix sorts first. */
    static final Comparator<Object[]> ORDER = (a, b) -> {
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            int c = compareComponents(a[i], b[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.length, b.length);
    };

    private Object[] comps = new Object[8];
    private int len;

    private y() {
    }

    /** A new, empty cursor. */
    public static y a() {
        return new y();
    }

    /** A new cursor holding one component of the value's type. */
    public static y a(Object component) {
        return new y().add(component(component));
    }

    /** Disposes of a cursor (null is ignored). */
    public static void c(y cu) {
        if (cu != null) {
            cu.f();
        }
    }

    /** Disposes of this cursor. */
    public void b() {
        c(this);
    }

    /** Appends an entity class marker. */
    public y a(I entityClass) {
        return add(component(entityClass));
    }

    /** Appends an attribute marker. */
    public y a(p attribute) {
        return add(component(attribute));
    }

    /** Appends a number. */
    public y b(long value) {
        return add(Long.valueOf(value));
    }

    /** Appends a string. */
    public y b(String value) {
        return add(component(value));
    }

    /** Appends the components of another cursor from an offset on. */
    public y a(y from, int offset) {
        for (int i = offset; i < from.len; i++) {
            add(from.comps[i]);
        }
        return this;
    }

    /** Appends the end marker, which sorts after every item that shares the components before it. */
    public y j() {
        return add(END);
    }

    /** The length: the number of components, which is also the offset just past the last one. */
    public int e() {
        return len;
    }

    /** Cuts the cursor back to its first {@code length} components. */
    public y d(int length) {
        if (length < 0 || length > len) {
            throw new IllegalArgumentException("length " + length + " outside 0.." + len);
        }
        Arrays.fill(comps, length, len, null);
        len = length;
        return this;
    }

    /** Empties the cursor. */
    public y f() {
        return d(0);
    }

    /** The number at an offset. */
    public long v(int offset) {
        return (Long) at(offset, T_NUMBER);
    }

    /** The string at an offset. */
    public String m(int offset) {
        return (String) at(offset, T_STRING);
    }

    /** The boolean at an offset. */
    public boolean s(int offset) {
        return (Boolean) at(offset, T_BOOLEAN);
    }

    /** The offset of the component after the one at {@code offset}. */
    public int w(int offset) {
        at(offset, -1);
        return offset + 1;
    }

    /** The offset of the component after the one at {@code offset} (callers use it after a string). */
    public int n(int offset) {
        return w(offset);
    }

    @Override
    public String toString() {
        return Arrays.toString(item());
    }

    // ---- used by the item spaces ----

    static y of(Object[] item) {
        y cu = new y();
        cu.load(item, 0);
        return cu;
    }

    /** A copy of the components, the form in which items are kept. */
    Object[] item() {
        return Arrays.copyOf(comps, len);
    }

    /** Replaces the components with {@code item[from..]}. */
    void load(Object[] item, int from) {
        f();
        for (int i = from; i < item.length; i++) {
            add(item[i]);
        }
    }

    static boolean startsWith(Object[] item, Object[] prefix, int length) {
        if (item.length < length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (compareComponents(item[i], prefix[i]) != 0) {
                return false;
            }
        }
        return true;
    }

    static void checkStorable(Object[] item) {
        for (Object c : item) {
            if (c == END) {
                throw new IllegalArgumentException("the end marker only positions a cursor: " + Arrays.toString(item));
            }
        }
    }

    static void write(DataOutputStream out, Object[] item) throws IOException {
        out.writeInt(item.length);
        for (Object c : item) {
            int tag = tag(c);
            out.writeByte(tag);
            switch (tag) {
                case T_CLASS -> writeString(out, ((I) c).name);
                case T_ATTRIBUTE -> writeString(out, ((p) c).name);
                case T_BOOLEAN -> out.writeBoolean((Boolean) c);
                case T_NUMBER -> out.writeLong((Long) c);
                case T_STRING -> writeString(out, (String) c);
                default -> throw new IllegalArgumentException("not storable: " + c);
            }
        }
    }

    static Object[] read(DataInputStream in) throws IOException {
        Object[] item = new Object[in.readInt()];
        for (int i = 0; i < item.length; i++) {
            int tag = in.readByte();
            switch (tag) {
                case T_CLASS -> item[i] = new I(readString(in));
                case T_ATTRIBUTE -> item[i] = new p(readString(in));
                case T_BOOLEAN -> item[i] = in.readBoolean();
                case T_NUMBER -> item[i] = in.readLong();
                case T_STRING -> item[i] = readString(in);
                default -> throw new IOException("bad component tag " + tag);
            }
        }
        return item;
    }

    // ---- components ----

    private y add(Object component) {
        if (len == comps.length) {
            comps = Arrays.copyOf(comps, len * 2);
        }
        comps[len++] = component;
        return this;
    }

    private Object at(int offset, int wantedTag) {
        if (offset < 0 || offset >= len) {
            throw new IndexOutOfBoundsException("offset " + offset + " outside cursor " + this);
        }
        Object c = comps[offset];
        if (wantedTag >= 0 && tag(c) != wantedTag) {
            throw new IllegalStateException("component " + offset + " of " + this + " is " + c + ", not a " + typeName(wantedTag));
        }
        return c;
    }

    private static Object component(Object value) {
        if (value == null) {
            throw new NullPointerException("null component");
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return Long.valueOf(((Number) value).longValue());
        }
        if (value instanceof I || value instanceof p || value instanceof Boolean || value instanceof Long
                || value instanceof String) {
            return value;
        }
        throw new IllegalArgumentException("unsupported component type: " + value.getClass().getName());
    }

    private static int tag(Object c) {
        if (c instanceof I) {
            return T_CLASS;
        } else if (c instanceof p) {
            return T_ATTRIBUTE;
        } else if (c instanceof Boolean) {
            return T_BOOLEAN;
        } else if (c instanceof Long) {
            return T_NUMBER;
        } else if (c instanceof String) {
            return T_STRING;
        }
        return T_END;
    }

    private static String typeName(int tag) {
        return switch (tag) {
            case T_CLASS -> "entity class";
            case T_ATTRIBUTE -> "attribute";
            case T_BOOLEAN -> "boolean";
            case T_NUMBER -> "number";
            case T_STRING -> "string";
            default -> "end marker";
        };
    }

    private static int compareComponents(Object a, Object b) {
        int ta = tag(a);
        int tb = tag(b);
        if (ta != tb) {
            return Integer.compare(ta, tb);
        }
        return switch (ta) {
            case T_CLASS -> ((I) a).name.compareTo(((I) b).name);
            case T_ATTRIBUTE -> ((p) a).name.compareTo(((p) b).name);
            case T_BOOLEAN -> Boolean.compare((Boolean) a, (Boolean) b);
            case T_NUMBER -> Long.compare((Long) a, (Long) b);
            case T_STRING -> ((String) a).compareTo((String) b);
            default -> 0;
        };
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
