package com.atlassian.fisheye.plugin.web.helpers;

import com.atlassian.crucible.wikirenderer.CrucibleRenderContext;
import com.atlassian.renderer.RenderContext;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Renders the wiki text of comments as HTML: the text escaped, blank lines separating paragraphs, line breaks kept
 * as the context says.
 */
public class WikiRenderer {
    public String render(String text, RenderContext context) {
        // A null text is returned as null, not as an empty string.
        if (text == null) {
            return null;
        }
        String lineBreak = context instanceof CrucibleRenderContext
                && ((CrucibleRenderContext) context).getLineBreak() != null
                ? ((CrucibleRenderContext) context).getLineBreak() : "<br/>";
        StringBuilder html = new StringBuilder();
        // Paragraphs are split at one or more blank lines, with LF or CRLF endings: "a\n\nb" gives
        // two paragraphs. A line holding only spaces is not blank here, so "a\n \nb" stays one
        // paragraph.
        for (String paragraph : text.trim().split("(\\r?\\n){2,}")) {
            if (!paragraph.trim().isEmpty()) {
                // The text is escaped before the line-break markup goes in, so that markup is not
                // escaped.
                html.append("<p>").append(StringEscapeUtils.escapeHtml(paragraph.trim()).replaceAll("\\r?\\n", lineBreak))
                        .append("</p>");
            }
        }
        return html.toString();
    }

    /** The context as it is: the renderer needs no settings beyond it. */
    public RenderContext setupRenderContextProperties(RenderContext context) {
        return context;
    }
}
