// Stand-in for the maker's application links library: a link from a local entity to one of a linked application.
package com.atlassian.applinks.api;

public interface EntityLink {
    ApplicationLink getApplicationLink();

    String getKey();
}
