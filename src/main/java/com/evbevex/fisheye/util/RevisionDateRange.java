package com.evbevex.fisheye.util;

import com.atlassian.fugue.Option;
import com.evbevex.obfuscate.idb.y;

/**
 * The earliest and latest revision dates of a subtree, with the revids that have them.
 */
public class RevisionDateRange {
    private long minDate;
    private int minRevid;
    private long maxDate;
    private int maxRevid;

    public RevisionDateRange() {
        reset();
    }

    public void reset() {
        // These sentinels make the first update set both ends to that revision.
        minDate = Long.MAX_VALUE;
        maxDate = Long.MIN_VALUE;
        minRevid = -1;
        maxRevid = -1;
    }

    /** Widens the range to a revision's date; true when it changed. */
    public boolean update(long date, int revid) {
        boolean changed = false;
        // On a tie at the earliest date, the first revid seen is kept.
        if (date < minDate) {
            minDate = date;
            minRevid = revid;
            changed = true;
        }
        // On a tie at the latest date, the later revid wins. Calling update(100,5) twice reports a
        // change only the first time; update(100,7) after that reports one.
        if (date >= maxDate) {
            changed |= date > maxDate || revid != maxRevid;
            maxDate = date;
            maxRevid = revid;
        }
        return changed;
    }

    public void readFromCursor(y cu, int offset) {
        // Reads the four values in the order writeToCursor writes them.
        minDate = cu.v(offset);
        offset = cu.w(offset);
        minRevid = (int) cu.v(offset);
        offset = cu.w(offset);
        maxDate = cu.v(offset);
        offset = cu.w(offset);
        maxRevid = (int) cu.v(offset);
    }

    public void writeToCursor(y cu) {
        cu.b(minDate).b(minRevid).b(maxDate).b(maxRevid);
    }

    public long getMinDate() {
        return minDate;
    }

    public long getMaxDate() {
        return maxDate;
    }

    /** The latest date, none for an empty range. */
    public Option<Long> getMax() {
        // Only a reset range has both sentinels, so any update makes this some.
        return maxRevid < 0 && maxDate == Long.MIN_VALUE ? Option.<Long>none() : Option.some(maxDate);
    }
}
