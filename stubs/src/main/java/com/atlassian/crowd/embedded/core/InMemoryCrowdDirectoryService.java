// Stand-in for the embedded Crowd library (the maker's sign-in service): the directories added at run time (such
// as JIRA's user base) are not kept; the program signs in against its own directory only.
package com.atlassian.crowd.embedded.core;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;

public class InMemoryCrowdDirectoryService implements CrowdDirectoryService {
    public Directory addDirectory(Directory directory) {
        return directory;
    }
}
