// Stand-in for the maker's application links library: the kind of an entity (project, repository) of an application.
package com.atlassian.applinks.api;

public interface EntityType {
}
