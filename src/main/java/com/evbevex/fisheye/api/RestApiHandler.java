/*
 * Renders an API call's results as one XML document built up in a shared StringBuilder, and reads
 * the command from the request path and parameters from the query string by name. A reply begins
 * with startResponse, gets values, structs and arrays through the open, close and write methods,
 * and ends with endResponse, which sends the whole buffer at once and empties it. sendError throws
 * away whatever was buffered and sends an error reply instead.
 */
package com.evbevex.fisheye.api;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The REST encoding of the API: {@code /api/rest/COMMAND?name=value...}, answered with
 * {@code <response>...</response>}, or {@code <response><error>...</error></response>}. Structs are elements (their
 * attributes, then their members as child elements), arrays the sequence of their values, text values
 * {@code <string>} and booleans {@code <boolean>}.
 */
public class RestApiHandler extends BaseApiHandler {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    /**
     * Holds the reply being built; it is emptied after each send, so the handler can write another
     * reply afterwards.
     */
    private final StringBuilder out = new StringBuilder();

    public RestApiHandler(HttpServletRequest request, HttpServletResponse response, Context context) {
        super(context);
        this.request = request;
        this.response = response;
    }

    public String parseCommand() {
        String cmd = request.getPathInfo();
        // Strips every leading and trailing slash: "/list/" gives "list", while a missing path or
        // "/" gives "", which returns null.
        cmd = cmd == null ? "" : cmd.replaceAll("^/+|/+$", "");
        return cmd.isEmpty() ? null : cmd;
    }

    public String getStringParam(int pos, String name) {
        return request.getParameter(name);
    }

    public String debugParams() {
        return request.getQueryString();
    }

    public void sendError(String message) throws IOException {
        // Dropping the partly built reply keeps the error from landing inside an open struct or
        // array.
        out.setLength(0);
        startResponse();
        writeElement("error", message);
        endResponse();
    }

    public void startResponse() {
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>");
    }

    public void endResponse() throws IOException {
        out.append("</response>\n");
        // The content type is set before getWriter so the writer encodes in UTF-8, matching the
        // XML declaration.
        response.setContentType("text/xml;charset=UTF-8");
        response.getWriter().write(out.toString());
        out.setLength(0);
    }

    /**
     * Arrays have no wrapper element: their values go straight into the enclosing member, so these
     * four hooks write nothing.
     */
    public void openArray() {
    }

    public void closeArray() {
    }

    public void openArrayValue() {
    }

    public void closeArrayValue() {
    }

    public void openArrayMember(String name) {
        out.append('<').append(name).append('>');
    }

    public void closeArrayMember(String name) {
        out.append("</").append(name).append('>');
    }

    /**
     * Leaves the start tag open so writeTextAttribute can add attributes; openStruct1 then closes
     * it before any child elements.
     */
    public void openStruct0(String name) {
        out.append('<').append(name);
    }

    public void openStruct1() {
        out.append('>');
    }

    public void closeStruct(String name) {
        out.append("</").append(name).append('>');
    }

    public void writeTextAttribute(String name, String value) {
        // A null value writes no attribute at all, not an empty one.
        if (value != null) {
            out.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
    }

    public void writeTextMember(String name, String value) {
        writeElement(name, value);
    }

    public void writeTextArrayMember(String name, String[] values) {
        openArrayMember(name);
        for (String value : values) {
            writeTextValue(value);
        }
        closeArrayMember(name);
    }

    public void writeTextMapMember(String name, String entryName, List<Map<String, String>> entries) {
        openArrayMember(name);
        for (Map<String, String> entry : entries) {
            openStruct0(entryName);
            for (Map.Entry<String, String> e : entry.entrySet()) {
                writeTextAttribute(e.getKey(), e.getValue());
            }
            // Each map becomes one empty element carrying its entries as attributes, e.g. {id=3}
            // with entryName "entry" gives <entry id="3"/>.
            out.append("/>");
        }
        closeArrayMember(name);
    }

    public void writeTextValue(String value) {
        writeElement("string", value);
    }

    public void writeBooleanValue(boolean value) {
        writeElement("boolean", String.valueOf(value));
    }

    private void writeElement(String name, String text) {
        // A null text gives an empty element such as <string></string>; non-null text is
        // XML-escaped.
        out.append('<').append(name).append('>').append(text == null ? "" : escape(text)).append("</").append(name).append('>');
    }

    private static String escape(String text) {
        return StringEscapeUtils.escapeXml10(text);
    }
}
