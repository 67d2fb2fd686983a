package com.atlassian.fecru.plugin.commithook.internal;

import net.java.ao.RawEntity;

/**
 * Whether a smart-commit module is enabled, stored by Active Objects under its module key.
 */
public interface CommitHookConfig extends RawEntity<String> {
    /**
     * The key of the module whose enabled flag this row holds.
     */
    String getModuleKey();

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
