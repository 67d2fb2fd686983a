// Stand-in for the embedded Crowd library (the maker's sign-in service): the application (this program) that the directory serves.
package com.atlassian.crowd.model.application;

public class Application {
}
