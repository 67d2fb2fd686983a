// Stand-in for the embedded Crowd library (the maker's sign-in service): a user directory.
package com.atlassian.crowd.embedded.api;

import java.util.Set;

public interface Directory {
    Set<OperationType> getAllowedOperations();
}
