// Stand-in for the maker's shared-library text lookup. This program ships no message bundles: a key is its own text.
package com.atlassian.sal.api.message;

import java.util.Locale;

public class I18nResolver {
    public String getRawText(String key) {
        return key;
    }

    public String getText(Locale locale, String key) {
        return key;
    }
}
