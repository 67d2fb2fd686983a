package com.atlassian.fecru.user;

/**
 * A user of the product, as the database keeps it.
 */
public class FecruUser {
    private Integer id;
    private String username;

    FecruUser() {
    }

    public FecruUser(String username) {
        this.username = username;
    }

    public Integer getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FecruUser && username.equals(((FecruUser) o).username);
    }

    @Override
    public int hashCode() {
        return username.hashCode();
    }
}
