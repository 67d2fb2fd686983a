/*
 * A log4j layout that turns each event into an escaped HTML div styled by its level, optionally
 * keeping only events whose NDC equals the given one. getDefaultStyle supplies a level-to-CSS map
 * suited to the constructor.
 */
package com.evbevex.fisheye.web.admin.actions;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Lays log events out as HTML lines for the admin connection testers, one style a level.
 */
public class HtmlTesterLayout extends Layout {
    private final Map style;
    private final String ndc;

    public HtmlTesterLayout(Map style, String ndc) {
        this.style = style;
        this.ndc = ndc;
    }

    public static Map getDefaultStyle() {
        Map<Level, String> style = new HashMap<Level, String>();
        style.put(Level.ERROR, "color:red");
        style.put(Level.WARN, "color:orange");
        style.put(Level.INFO, "color:black");
        style.put(Level.DEBUG, "color:gray");
        return style;
    }

    public String format(LoggingEvent event) {
        // With a non-null ndc, events from other contexts become "", so only the tester's own
        // messages appear; a null ndc keeps every event.
        if (ndc != null && !ndc.equals(event.getNDC())) {
            return "";
        }
        // A level missing from the map gives an empty style attribute.
        Object css = style.get(event.getLevel());
        StringBuilder sb = new StringBuilder("<div style=\"").append(css == null ? "" : css).append("\">")
                .append(StringEscapeUtils.escapeHtml(String.valueOf(event.getRenderedMessage())));
        if (event.getThrowableInformation() != null) {
            sb.append(": ").append(StringEscapeUtils.escapeHtml(String.valueOf(event.getThrowableInformation().getThrowable())));
        }
        return sb.append("</div>\n").toString();
    }

    public boolean ignoresThrowable() {
        // Returning false tells appenders that the layout renders the throwable itself, here only
        // as its toString, so they add no stack trace of their own.
        return false;
    }

    public void activateOptions() {
    }
}
