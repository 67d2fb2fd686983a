package com.evbevex.fisheye.syntax;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The syntax definitions of files, chosen by file name extension.
 */
public class SyntaxDefinitions {
    private final Map<String, SyntaxDefinition> byExtension = new HashMap<String, SyntaxDefinition>();

    public SyntaxDefinitions() {
        // Keys are lower case to match the lowercasing in getSyntaxDefinitionForFile; .h shares
        // the c definition.
        for (String[] language : new String[][] {{"java", "java"}, {"js", "javascript"}, {"xml", "xml"},
                {"html", "html"}, {"py", "python"}, {"c", "c"}, {"h", "c"}, {"cpp", "cpp"}, {"sql", "sql"}}) {
            byExtension.put(language[0], new SyntaxDefinition(language[1]));
        }
    }

    /** The definition of a file's extension, plain text for others. */
    public SyntaxDefinition getSyntaxDefinitionForFile(String fileName) {
        // The last dot decides, so "a.tar.gz" looks up "gz"; a null name or one with no dot gets
        // plain text.
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        // Locale.US keeps the lowercasing independent of the default locale, where Turkish, say,
        // maps "I" to a dotless i.
        SyntaxDefinition definition = dot < 0 ? null : byExtension.get(fileName.substring(dot + 1).toLowerCase(Locale.US));
        // Never null: a miss gets a new plain text definition.
        return definition != null ? definition : new SyntaxDefinition("text");
    }
}
