package com.evbevex.fisheye;

import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.IOException;

/**
 * A path or revision of a repository that is not there (or can't be shown as asked).
 */
public class PathNotFoundException extends IOException {
    public PathNotFoundException(String message, String repositoryName, RevInfoKey key) {
        super(message + " (" + repositoryName + ": " + key + ")");
    }
}
