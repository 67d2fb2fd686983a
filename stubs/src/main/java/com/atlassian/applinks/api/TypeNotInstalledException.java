// Stand-in for the maker's application links library: a link whose application type is not installed.
package com.atlassian.applinks.api;

public class TypeNotInstalledException extends Exception {
    public TypeNotInstalledException(String message) {
        super(message);
    }
}
