package com.atlassian.crucible.spi.data;

/**
 * A user as the services hand it out.
 */
public class UserData {
    private final String userName;
    private final String displayName;

    /**
     * Not final. Only the four-argument constructor sets these, so the two-argument form leaves
     * both null.
     */
    private String url;
    private String avatarUrl;

    public UserData(String userName, String displayName) {
        this.userName = userName;
        this.displayName = displayName;
    }

    /** A user with the address of the page about them and of their picture. */
    public UserData(String userName, String displayName, String url, String avatarUrl) {
        // The name fields are set first through the short constructor. Either address may be null.
        this(userName, displayName);
        this.url = url;
        this.avatarUrl = avatarUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
