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
}
