package com.atlassian.fecru.plugin.commithook.internal;

import java.util.Objects;

/**
 * A command of a commit message as one commit hook ran it (the command is null for the commit as a whole).
 */
public class CommitHookInvocation {
    private final String hookKey;
    private final String command;

    public CommitHookInvocation(String hookKey, String command) {
        this.hookKey = hookKey;
        this.command = command;
    }

    public String getHookKey() {
        return hookKey;
    }

    public String getCommand() {
        return command;
    }

    /**
     * Equal when the hook keys and the commands match, and a null command equals only a null
     * command. hookKey must not be null, or equals throws.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof CommitHookInvocation && hookKey.equals(((CommitHookInvocation) o).hookKey)
                && Objects.equals(command, ((CommitHookInvocation) o).command);
    }

    /**
     * Hashes the same two fields as equals, so invocations work as map keys and set members.
     */
    @Override
    public int hashCode() {
        return Objects.hash(hookKey, command);
    }
}
