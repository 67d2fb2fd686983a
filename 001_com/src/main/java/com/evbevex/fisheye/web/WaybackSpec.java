package com.evbevex.fisheye.web;

/**
 * Which revisions a view or watch covers ("wayback"); the default covers all of them.
 */
public class WaybackSpec {
    public String toString() {
        return "";
    }
}
