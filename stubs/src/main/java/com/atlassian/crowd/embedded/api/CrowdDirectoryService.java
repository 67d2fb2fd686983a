// Stand-in for the embedded Crowd library (the maker's sign-in service): the user directories of this server.
package com.atlassian.crowd.embedded.api;

import java.util.List;

public interface CrowdDirectoryService {
    Directory addDirectory(Directory directory);

    List<Directory> findAllDirectories();
}
