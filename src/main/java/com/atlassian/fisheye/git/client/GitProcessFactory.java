package com.atlassian.fisheye.git.client;

import com.atlassian.fecru.security.SshKeyManagerImpl;

/**
 * Starts the git processes of git repositories.
 */
public class GitProcessFactory {
    private final SshKeyManagerImpl sshKeyManager;

    public GitProcessFactory(SshKeyManagerImpl sshKeyManager) {
        this.sshKeyManager = sshKeyManager;
    }
}
