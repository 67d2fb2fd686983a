package com.evbevex.fisheye.syntax;

/**
 * How the text of a kind of file is highlighted, by its language name.
 */
public class SyntaxDefinition {
    /**
     * A name such as "java" or "text", held as given and never checked.
     */
    private final String language;

    public SyntaxDefinition(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }
}
