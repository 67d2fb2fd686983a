package com.evbevex.crucible.model;

/**
 * The parts of a review's perma id: the project key and the number within the project ("CR" and 12 for CR-12).
 */
public class PermaIdKey {
    private String projKey;
    private int number;

    PermaIdKey() {
    }

    public PermaIdKey(String projKey, int number) {
        this.projKey = projKey;
        this.number = number;
    }

    public String getProjKey() {
        return projKey;
    }

    void setProjKey(String projKey) {
        this.projKey = projKey;
    }

    public int getNumber() {
        return number;
    }

    void setNumber(int number) {
        this.number = number;
    }

    @Override
    public boolean equals(Object o) {
        // Project keys compare case-sensitively. Keys from parsePermaId are already upper case, so
        // they match.
        return o instanceof PermaIdKey && number == ((PermaIdKey) o).number && projKey.equals(((PermaIdKey) o).projKey);
    }

    @Override
    public int hashCode() {
        return projKey.hashCode() * 31 + number;
    }

    @Override
    public String toString() {
        return projKey + "-" + number;
    }

    /**
     * @return the key of a perma id such as "CR-12", null when the text is none
     */
    public static PermaIdKey parsePermaId(String permaId) {
        // At most nine digits, so Integer.parseInt cannot overflow. Surrounding whitespace is
        // trimmed before matching.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([A-Za-z][A-Za-z0-9]*)-([0-9]{1,9})").matcher(permaId.trim());
        // Locale.US keeps upper-casing the same whatever the default locale. "cr-012" gives CR-12,
        // equal to a key parsed from "CR-12".
        return m.matches() ? new PermaIdKey(m.group(1).toUpperCase(java.util.Locale.US), Integer.parseInt(m.group(2))) : null;
    }
}
