/*
 * Reports whether a PEM private key needs a passphrase. isEncrypted loads the text with JSch as a
 * key pair that has no public key, then asks the loaded pair.
 */
package com.atlassian.fecru.security;

import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.util.FileSystemUtils;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import java.nio.charset.StandardCharsets;

/**
 * Keeps the SSH keys the repositories are read with.
 */
public class SshKeyManagerImpl implements SshKeyManager {
    private final RootConfig rootConfig;
    private final FileSystemUtils fileSystemUtils;
    private final SshKeySupplierImpl keySupplier;

    public SshKeyManagerImpl(RootConfig rootConfig, FileSystemUtils fileSystemUtils, SshKeySupplierImpl keySupplier) {
        this.rootConfig = rootConfig;
        this.fileSystemUtils = fileSystemUtils;
        this.keySupplier = keySupplier;
    }

    public boolean isEncrypted(String privateKey) throws JSchException {
        // The text is encoded as US-ASCII, so any non-ASCII character becomes '?'. A null key
        // throws NullPointerException. Text that is not a key makes KeyPair.load throw
        // JSchException.
        return KeyPair.load(new JSch(), privateKey.getBytes(StandardCharsets.US_ASCII), null).isEncrypted();
    }
}
