// Stand-in for the maker's application links library: how two linked applications trust each other.
package com.atlassian.applinks.spi.auth;

public interface AuthenticationScenario {
    boolean isCommonUserBase();

    boolean isTrusted();
}
