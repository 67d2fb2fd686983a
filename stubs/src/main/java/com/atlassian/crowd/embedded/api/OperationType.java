// Stand-in for the embedded Crowd library (the maker's sign-in service): what a directory lets the program change.
package com.atlassian.crowd.embedded.api;

public enum OperationType {
    CREATE_USER, UPDATE_USER, DELETE_USER, CREATE_GROUP, UPDATE_GROUP, DELETE_GROUP, UPDATE_USER_ATTRIBUTE, UPDATE_GROUP_ATTRIBUTE
}
