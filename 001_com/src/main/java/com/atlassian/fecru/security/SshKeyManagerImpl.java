package com.atlassian.fecru.security;

import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.util.FileSystemUtils;

/**
 * Keeps the SSH keys the repositories are read with.
 */
public class SshKeyManagerImpl {
    private final RootConfig rootConfig;
    private final FileSystemUtils fileSystemUtils;
    private final SshKeySupplierImpl keySupplier;

    public SshKeyManagerImpl(RootConfig rootConfig, FileSystemUtils fileSystemUtils, SshKeySupplierImpl keySupplier) {
        this.rootConfig = rootConfig;
        this.fileSystemUtils = fileSystemUtils;
        this.keySupplier = keySupplier;
    }
}
