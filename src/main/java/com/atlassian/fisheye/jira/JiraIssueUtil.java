package com.atlassian.fisheye.jira;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds JIRA issue keys (PROJECT-123) in text.
 */
public class JiraIssueUtil {
    /**
     * A key is an upper-case letter, one or more of A-Z, 0-9 or _, a dash, and a number with no
     * leading zero. "ABC-12" matches, but "A-1", "ABC-012", "xABC-1" and "ABC-1a" don't, since a
     * key may not touch letters, digits, _ or -.
     */
    private static final Pattern KEY = Pattern.compile("(?<![A-Za-z0-9_-])([A-Z][A-Z0-9_]+-[1-9][0-9]*)(?![A-Za-z0-9_-])");

    /**
     * @return the keys in the order they appear, each once.
     */
    public static List<String> getJiraKeysFromString(String text) {
        List<String> keys = new ArrayList<String>();
        // Null text gives an empty list.
        if (text != null) {
            Matcher m = KEY.matcher(text);
            while (m.find()) {
                // Keeps the first position of a repeated key: "ABC-1, DEF-2, ABC-1" gives [ABC-1,
                // DEF-2].
                if (!keys.contains(m.group(1))) {
                    keys.add(m.group(1));
                }
            }
        }
        return keys;
    }
}
