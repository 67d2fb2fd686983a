/*
 * Finds the changed regions between two lists of lines with a longest-common-subsequence table
 * filled from the ends of both lists backwards, then walks both lists from the start. Equal lines
 * are skipped, and each run of unequal lines becomes one Hunk. Lines are compared exactly, or
 * through DiffOpts.normalize when options are given.
 */
package com.evbevex.fisheye.diff;

import java.util.ArrayList;
import java.util.List;

/**
 * The changed regions between two texts, found by their longest common subsequence of lines.
 */
public class HunkList {
    private final List<Hunk> hunks;

    public HunkList(List<Hunk> hunks) {
        this.hunks = hunks;
    }

    public List<Hunk> getHunks() {
        return hunks;
    }

    /** The hunks that turn the old lines into the new ones (line numbers from 0). */
    public static HunkList diff(List<String> from, List<String> to, DiffOpts opts) {
        int n = from.size();
        int m = to.size();
        // lcs[i][j] is the length of the longest common subsequence of from[i..] and to[j..]; the
        // extra row and column stay 0, so the loops can read i+1 and j+1 without bounds checks.
        // The table takes (n+1)*(m+1) ints.
        int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                lcs[i][j] = same(from.get(i), to.get(j), opts) ? lcs[i + 1][j + 1] + 1
                        : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        List<Hunk> hunks = new ArrayList<Hunk>();
        int i = 0;
        int j = 0;
        while (i < n || j < m) {
            if (i < n && j < m && same(from.get(i), to.get(j), opts)) {
                i++;
                j++;
                continue;
            }
            // fi and tj mark where this hunk starts; a pure insertion ends with fromCount 0 and a
            // pure deletion with toCount 0.
            int fi = i;
            int tj = j;
            while ((i < n || j < m) && !(i < n && j < m && same(from.get(i), to.get(j), opts))) {
                // Drops an old line when that keeps the remaining common length at least as large,
                // so on a tie the deletion comes first; once the new lines are used up, only i can
                // move. Example: from [a,b,c] and to [a,x,c] at i=1, j=1: lcs[2][1]=1 >=
                // lcs[1][2]=1, so i becomes 2; then lcs[3][1]=0 < lcs[2][2]=1, so j becomes 2; c
                // equals c, which gives Hunk(1,1,1,1).
                if (j >= m || i < n && lcs[i + 1][j] >= lcs[i][j + 1]) {
                    i++;
                } else {
                    j++;
                }
            }
            hunks.add(new Hunk(fi, tj, i - fi, j - tj));
        }
        return new HunkList(hunks);
    }

    private static boolean same(String a, String b, DiffOpts opts) {
        // A null opts means an exact comparison.
        return opts == null ? a.equals(b) : opts.normalize(a).equals(opts.normalize(b));
    }
}
