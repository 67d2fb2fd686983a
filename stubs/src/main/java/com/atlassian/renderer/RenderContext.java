// Stand-in for the maker's wiki renderer library (atlassian-renderer): the settings of one rendering.
package com.atlassian.renderer;

public class RenderContext {
    /** Not kept: the program's renderer has one mode. */
    public void pushRenderMode(com.atlassian.renderer.v2.RenderMode mode) {
    }
}
