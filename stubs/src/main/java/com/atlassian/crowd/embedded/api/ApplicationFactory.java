// Stand-in for the embedded Crowd library (the maker's sign-in service): gives the program's application of the directory.
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.model.application.Application;

public interface ApplicationFactory {
    Application getApplication();
}
