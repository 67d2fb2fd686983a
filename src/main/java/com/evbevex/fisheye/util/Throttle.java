package com.evbevex.fisheye.util;

/**
 * Paces the requests a repository client sends; a new one does not hold them back.
 */
public class Throttle {
}
