package com.atlassian.crucible.migration;

import com.atlassian.crucible.migration.item.Message;

import java.io.PrintStream;

/**
 * Prints each message on its own line, warnings marked as such.
 */
public class PrintStreamProgressMonitor implements ProgressMonitor {
    private final PrintStream out;

    public PrintStreamProgressMonitor(PrintStream out) {
        this.out = out;
    }

    public void update(Message message) {
        // A warning made from a Throwable with no message prints as "WARNING: null".
        out.println(message.isWarning() ? "WARNING: " + message.getText() : message.getText());
    }
}
