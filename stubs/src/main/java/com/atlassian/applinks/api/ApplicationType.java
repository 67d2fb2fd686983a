// Stand-in for the maker's application links library: the kind of a linked application.
package com.atlassian.applinks.api;

public interface ApplicationType {
}
