/*
 * Escapes text for XML output, mapping null to an empty string, and URI-encodes text through
 * FishEyeURLEncoder.
 */
package com.atlassian.fisheye.reports.util;

import com.evbevex.fisheye.web.util.FishEyeURLEncoder;

import org.apache.commons.lang3.StringEscapeUtils;

public class XmlEncoder {
    public String encode(String plain) {
        return (plain != null ? StringEscapeUtils.escapeXml(plain) : "");
    }

    public String uriEncode(String plain) {
        return FishEyeURLEncoder.uriEncode(plain);
    }
}
