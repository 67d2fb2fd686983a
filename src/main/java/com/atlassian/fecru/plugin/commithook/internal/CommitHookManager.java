package com.atlassian.fecru.plugin.commithook.internal;

import java.util.Collection;

/**
 * Holds the commit hooks of the plugins and runs them on each commit (the "commitHookManager" bean).
 */
public interface CommitHookManager {
    /** Whether a repository of config.xml is a git or Mercurial one (smart commits are then off by default). */
    boolean hasDvcsRepositories();

    /**
     * The loader registers each module under the plugin key, a colon and the hook key.
     */
    void register(CommitHookModule commitHookModule);

    void unregister(CommitHookModule commitHookModule);

    /**
     * Looks up a key in the form the loader builds, e.g. "p:h".
     */
    CommitHookModule getCommitHookModule(String key);

    Collection<CommitHookModule> getCommitHookModules();

    Collection<CommitHookModule> getSmartCommitHookModules();

    /** Stores whether the module is enabled. */
    void saveCommitHookModuleConfig(CommitHookModule commitHookModule);
}
