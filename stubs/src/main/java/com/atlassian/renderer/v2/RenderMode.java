// Stand-in for the maker's wiki renderer library (atlassian-renderer): what a rendering may turn into markup.
package com.atlassian.renderer.v2;

public enum RenderMode {
    /** Inline text with its links, no blocks. */
    PHRASES_LINKS
}
