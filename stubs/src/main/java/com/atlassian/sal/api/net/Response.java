// Stand-in for the maker's shared library (SAL): an HTTP answer.
package com.atlassian.sal.api.net;

public interface Response {
    int getStatusCode();

    String getStatusText();

    boolean isSuccessful();

    String getResponseBodyAsString() throws ResponseException;

    /** The JSON body read into an object of that (JAXB-annotated) class. */
    <T> T getEntity(Class<T> type) throws ResponseException;
}
