// Stand-in for the maker's licence library (atlassian-extras), written from its callers. Not the maker's code.
package com.atlassian.extras.api;

/**
 * The products a licence key can license.
 */
public enum Product {
    FISHEYE("FishEye"),
    CRUCIBLE("Crucible");

    private final String name;

    Product(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
