package com.evbevex.fisheye.web.util;

import com.evbevex.fisheye.RepositoryConfig;

import java.util.Date;

/**
 * Commit comments as shown in one line: whitespace runs made single spaces, cut to a width with "...".
 */
public class CheckinCommentFormatter {
    public static String format(RepositoryConfig cfg, String comment, Date date, int width, boolean html, boolean linkify) {
        String line = comment == null ? "" : comment.trim().replaceAll("\\s+", " ");
        // A longer line keeps width - 3 characters plus "...", so it is exactly width long: width
        // 10 and 14 characters give 7 + 3.
        return line.length() <= width ? line : line.substring(0, width - 3) + "...";
    }
}
