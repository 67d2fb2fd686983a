package com.atlassian.fecru.plugin.commithook.api;

import java.util.Map;

/**
 * The errors of a commit hook on a commit, each rendered from an HTML and a plain-text template.
 */
public interface ErrorMessages {
    /** Adds an error of a command of the commit message (null: of the commit as a whole). */
    void add(String command, String htmlTemplate, String plainTextTemplate, String logMessage, Map<String, Object> context);

    /**
     * True while no error has been added for the commit.
     */
    boolean isEmpty();
}
