package com.atlassian.fecru.security;

import com.jcraft.jsch.JSchException;

import java.io.IOException;

/**
 * The SSH keys the repositories are read with (the "sshKeyManager" bean).
 */
public interface SshKeyManager {
    /**
     * Whether a private key (PEM text) needs a passphrase; a JSchException "invalid privatekey: …" when the
     * text is no private key.
     */
    boolean isEncrypted(String privateKey) throws JSchException, IOException;
}
