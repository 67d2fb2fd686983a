// Stand-in for the maker's wiki renderer library (atlassian-renderer): the settings of one rendering.
package com.atlassian.renderer;

import java.util.HashMap;
import java.util.Map;

public class RenderContext {
    private final Map<String, Object> params = new HashMap<String, Object>();

    public Map<String, Object> getParams() {
        return params;
    }

    public void addParam(String name, Object value) {
        params.put(name, value);
    }

    private final java.util.Deque<com.atlassian.renderer.v2.RenderMode> renderModes = new java.util.ArrayDeque<>();

    /** Renders with the mode until it is popped. */
    public void pushRenderMode(com.atlassian.renderer.v2.RenderMode mode) {
        renderModes.push(mode);
    }

    public com.atlassian.renderer.v2.RenderMode getRenderMode() {
        return renderModes.peek();
    }
}
