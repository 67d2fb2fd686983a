// Stand-in for the embedded Crowd library (the maker's sign-in service): a directory's settings.
package com.atlassian.crowd.embedded.impl;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;

import java.util.Map;
import java.util.Set;

public class ImmutableDirectory implements Directory {
    private final String name;
    private final boolean active;
    private final String implementationClass;
    private final DirectoryType type;
    private final Set<OperationType> allowedOperations;
    private final Map<String, String> attributes;

    private ImmutableDirectory(Builder b) {
        name = b.name;
        active = b.active;
        implementationClass = b.implementationClass;
        type = b.type;
        // The set and the attribute map are kept exactly as passed, so a caller who changes them
        // later also changes this directory. Crowd's ImmutableDirectory holds unmodifiable copies
        // instead.
        allowedOperations = b.allowedOperations;
        attributes = b.attributes;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public String getImplementationClass() {
        return implementationClass;
    }

    public DirectoryType getType() {
        return type;
    }

    public Set<OperationType> getAllowedOperations() {
        return allowedOperations;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public static class Builder {
        private String name;
        private boolean active;
        private String implementationClass;
        private DirectoryType type;
        private Set<OperationType> allowedOperations;
        private Map<String, String> attributes;

        public void setName(String name) {
            this.name = name;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setImplementationClass(String implementationClass) {
            this.implementationClass = implementationClass;
        }

        public void setType(DirectoryType type) {
            this.type = type;
        }

        public void setAllowedOperations(Set<OperationType> allowedOperations) {
            this.allowedOperations = allowedOperations;
        }

        public void setAttributes(Map<String, String> attributes) {
            this.attributes = attributes;
        }

        public ImmutableDirectory toDirectory() {
            return new ImmutableDirectory(this);
        }
    }
}
