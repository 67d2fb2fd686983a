// Stand-in for the embedded Crowd library (the maker's sign-in service): finds a directory.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;

public interface DirectoryManager {
    Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException;
}
