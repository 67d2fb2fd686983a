package com.evbevex.fisheye.web;

/**
 * Where the webapp's static resources are, under the site URL.
 */
public final class ActionDispatcherServlet {
    /** The folder of the static resources (images, scripts), under the site URL. */
    public static final String STATIC_DIR = "static";

    /**
     * This class holds only constants and is never instantiated.
     */
    private ActionDispatcherServlet() {
    }
}
