// Stand-in for the maker's security library: a source of secure random bytes.
package com.atlassian.security.random;

public interface SecureRandomService {
    void nextBytes(byte[] bytes);
}
