// Stand-in for the maker's application links library: what a new application link is made of.
package com.atlassian.applinks.spi.link;

import java.net.URI;

public class ApplicationLinkDetails {
    private final String name;
    private final URI rpcUrl;

    private ApplicationLinkDetails(Builder b) {
        name = b.name;
        rpcUrl = b.rpcUrl;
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

    public static class Builder {
        private String name;
        private URI rpcUrl;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder rpcUrl(URI rpcUrl) {
            this.rpcUrl = rpcUrl;
            return this;
        }

        /** Not kept: a link is shown at its RPC URL. */
        public Builder displayUrl(URI displayUrl) {
            return this;
        }

        /** Not kept: no link is told apart as primary. */
        public Builder isPrimary(boolean primary) {
            return this;
        }

        public ApplicationLinkDetails build() {
            return new ApplicationLinkDetails(this);
        }
    }
}
