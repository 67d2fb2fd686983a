package com.evbevex.crucible.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The model a mail template starts from.
 */
public class FreemarkerUtil {
    /**
     * Each call returns a new mutable map, so one template's entries never reach another's.
     */
    public static Map<String, Object> init() {
        return new HashMap<>();
    }
}
