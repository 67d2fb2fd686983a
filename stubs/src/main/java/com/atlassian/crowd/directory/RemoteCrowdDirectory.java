// Stand-in for the embedded Crowd library (the maker's sign-in service): names a directory kept by a remote Crowd
// server (such as JIRA's user base); the stand-in reads no remote users.
package com.atlassian.crowd.directory;

public class RemoteCrowdDirectory {
}
