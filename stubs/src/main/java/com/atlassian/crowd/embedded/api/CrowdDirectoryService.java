// Stand-in for the embedded Crowd library (the maker's sign-in service): the user directories of this server.
package com.atlassian.crowd.embedded.api;

public interface CrowdDirectoryService {
    Directory addDirectory(Directory directory);
}
