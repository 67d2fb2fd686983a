package com.evbevex.fisheye;

/**
 * Chooses the paths an operation takes.
 */
public interface PathAcceptor {
    boolean accept(String path);
}
