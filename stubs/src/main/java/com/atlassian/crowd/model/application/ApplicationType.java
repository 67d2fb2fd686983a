// Stand-in for the embedded Crowd library (the maker's sign-in service): the kinds of application a Crowd server knows.
package com.atlassian.crowd.model.application;

public enum ApplicationType {
    /**
     * Crowd's enum has more kinds than these three, among them CROWD and CONFLUENCE.
     */
    CRUCIBLE("Crucible"), FISHEYE("FishEye"), JIRA("JIRA");

    private final String displayName;

    ApplicationType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
