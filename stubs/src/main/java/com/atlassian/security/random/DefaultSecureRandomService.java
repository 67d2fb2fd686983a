// Stand-in for the maker's security library: secure random bytes from java.security.SecureRandom.
package com.atlassian.security.random;

import java.security.SecureRandom;

public class DefaultSecureRandomService implements SecureRandomService {
    private static final DefaultSecureRandomService INSTANCE = new DefaultSecureRandomService();
    private final SecureRandom random = new SecureRandom();

    public static SecureRandomService getInstance() {
        return INSTANCE;
    }

    public void nextBytes(byte[] bytes) {
        random.nextBytes(bytes);
    }
}
