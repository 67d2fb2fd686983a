package com.evbevex.fisheye.rep;

/**
 * What the repository engines share while they index.
 */
public interface IndexingContext {
}
