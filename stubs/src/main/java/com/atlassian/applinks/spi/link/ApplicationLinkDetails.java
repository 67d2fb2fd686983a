// Stand-in for the maker's application links library: what a new application link is made of.
package com.atlassian.applinks.spi.link;

import java.net.URI;

public class ApplicationLinkDetails {
    private final String name;
    private final URI rpcUrl;
    private final URI displayUrl;
    private final boolean primary;

    private ApplicationLinkDetails(Builder b) {
        name = b.name;
        rpcUrl = b.rpcUrl;
        displayUrl = b.displayUrl;
        primary = b.primary;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public URI getRpcUrl() {
        return rpcUrl;
    }

    public URI getDisplayUrl() {
        return displayUrl;
    }

    public boolean isPrimary() {
        return primary;
    }

    public static class Builder {
        private String name;
        private URI rpcUrl;
        private URI displayUrl;
        private boolean primary;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder rpcUrl(URI rpcUrl) {
            this.rpcUrl = rpcUrl;
            return this;
        }

        public Builder displayUrl(URI displayUrl) {
            this.displayUrl = displayUrl;
            return this;
        }

        public Builder isPrimary(boolean primary) {
            this.primary = primary;
            return this;
        }

        public ApplicationLinkDetails build() {
            return new ApplicationLinkDetails(this);
        }
    }
}
