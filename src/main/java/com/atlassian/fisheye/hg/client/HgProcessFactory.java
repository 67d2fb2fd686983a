package com.atlassian.fisheye.hg.client;

import com.atlassian.fecru.security.SshKeyManagerImpl;

/**
 * Starts the hg processes of Mercurial repositories.
 */
public class HgProcessFactory {
    private final SshKeyManagerImpl sshKeyManager;

    public HgProcessFactory(SshKeyManagerImpl sshKeyManager) {
        this.sshKeyManager = sshKeyManager;
    }
}
