/*
 * Pairs a plugin's CommitHook with the data read from its descriptor; everything is fixed at
 * construction except the enabled flag.
 */
package com.atlassian.fecru.plugin.commithook.internal;

import com.atlassian.fecru.plugin.commithook.api.CommitHook;

/**
 * A commit hook of a plugin (a commit-hook module of its descriptor) and whether it is enabled.
 */
public class CommitHookModule {
    private final String key;
    private final String name;
    private final String helpUrl;
    private final boolean smartCommit;
    private final CommitHook hook;
    /**
     * Starts true and is volatile, so a setEnabled on one thread is seen by reads on others
     * without locking; persisting it is CommitHookManager.saveCommitHookModuleConfig's job.
     */
    private volatile boolean enabled = true;

    public CommitHookModule(String key, String name, String helpUrl, boolean smartCommit, CommitHook hook) {
        this.key = key;
        this.name = name;
        this.helpUrl = helpUrl;
        this.smartCommit = smartCommit;
        this.hook = hook;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public boolean isSmartCommit() {
        return smartCommit;
    }

    public CommitHook getHook() {
        return hook;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
