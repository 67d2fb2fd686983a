// Stand-in for the maker's security library: random tokens (such as passwords) from a secure random source.
package com.atlassian.security.random;

import java.security.SecureRandom;
import java.util.Base64;

public class DefaultSecureTokenGenerator {
    private static final DefaultSecureTokenGenerator INSTANCE = new DefaultSecureTokenGenerator();
    private final SecureRandom random = new SecureRandom();

    public static DefaultSecureTokenGenerator getInstance() {
        return INSTANCE;
    }

    public String generateToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
