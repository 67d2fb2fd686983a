package com.evbevex.fisheye.syntax;

/**
 * Turns references in commit messages into links.
 */
public interface Linker {
}
