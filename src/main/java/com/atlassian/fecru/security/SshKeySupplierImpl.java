package com.atlassian.fecru.security;

/**
 * Supplies the SSH keys of the repositories.
 */
public class SshKeySupplierImpl {
}
