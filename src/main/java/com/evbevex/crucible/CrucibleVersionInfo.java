/*
 * Exposes a fixed release number, both as a constant and through an instance getter.
 */
package com.evbevex.crucible;

public class CrucibleVersionInfo
{
    public static final String RELEASE_NUM = "4.5.3";

    public String getReleaseNum() {
        return RELEASE_NUM;
    }

}
