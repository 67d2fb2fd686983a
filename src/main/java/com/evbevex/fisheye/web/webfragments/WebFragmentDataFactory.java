package com.evbevex.fisheye.web.webfragments;

import java.util.Map;

/**
 * Gives pages the web fragments (sections, items, panels) of their locations.
 */
public interface WebFragmentDataFactory {
    /** Maps a web fragment descriptor, with its context, to what a page shows of it. */
    interface ContextFunction<D, T> {
        /**
         * May throw; the caller then logs it and uses error for that descriptor instead.
         */
        T apply(D descriptor, Map<String, Object> context) throws Exception;

        /** What the page shows of a descriptor whose apply threw. */
        T error(D descriptor, Throwable t);
    }
}
