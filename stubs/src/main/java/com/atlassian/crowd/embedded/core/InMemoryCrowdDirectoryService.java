// Stand-in for the embedded Crowd library (the maker's sign-in service): keeps the directories added at run time
// (such as JIRA's user base) in memory; the program signs in against its own directory only.
package com.atlassian.crowd.embedded.core;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InMemoryCrowdDirectoryService implements CrowdDirectoryService {
    private final List<Directory> directories = new CopyOnWriteArrayList<Directory>();

    public Directory addDirectory(Directory directory) {
        directories.add(directory);
        return directory;
    }

    public List<Directory> findAllDirectories() {
        return directories;
    }
}
