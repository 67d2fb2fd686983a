package com.atlassian.fecru.plugin.commithook.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless helpers for URL, Base64, HTML, XML and script escaping. The shared INSTANCE is handed
 * to page templates as "encoder".
 */
public class EncodingUtils {

    /**
     * Encodes a string suitable for use as a URL parameter
     * @param str String to encode
     * @return Returns the URI encoded String
     */
    public String uriEncode(String str)
    {
        // Null, empty and whitespace-only input is returned unchanged, so "  " stays as spaces
        // instead of becoming "++".
        if(StringUtils.isBlank(str))
        {
            return str;
        }

        try
        {
            // Form encoding: a space becomes "+", not "%20", so "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(str, "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            // This exception really should never occur, all Java runtimes are required to have UTF-8
            return str;
        }
    }

    /**
     * Decodes a string suitable for use as a URL parameter. Probably best to use javax.servlet.http.HttpServletRequest.getParameter or getAttribute first
     * @param str String to decode
     * @return Returns the URI decoded String
     */
    public String uriDecode(String str)
    {
        if(StringUtils.isBlank(str))
        {
            return str;
        }

        try
        {
            // "+" decodes to a space. A malformed escape such as "%zz" throws
            // IllegalArgumentException, which is not caught here.
            return URLDecoder.decode(str, "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            // This exception really should never occur, all Java runtimes are required to have UTF-8
            return str;
        }
    }

    /**
     * Encodes a string using Base64 encoding
     * @param str String to encode
     * @return Returns the Base64 encoded String
     */
    public static String base64Encode(String str)
    {
        if(StringUtils.isBlank(str))
        {
            return str;
        }

        // Encodes the UTF-8 bytes of the string, so "hi" (bytes 0x68 0x69) becomes "aGk=".
        return Base64.encodeBase64String(org.apache.commons.codec.binary.StringUtils.getBytesUtf8(str));
    }

    /**
     * Decodes a Base64 encoded string
     * @param str String to decode
     * @return Returns the decoded string, could contain unprintable/binary data
     */
    public static String base64Decode(String str)
    {
        if(StringUtils.isBlank(str))
        {
            return str;
        }

        // The decoded bytes are read as UTF-8. Byte sequences that are not valid UTF-8 do not
        // survive the round trip.
        return org.apache.commons.codec.binary.StringUtils.newStringUtf8(Base64.decodeBase64(str));
    }

    /**
     * Encodes a string suitable for use in HTML (turns < to &lt: etc). You probably want to use XML encode instead!
     * @param str String to encode
     * @return Returns the HTML encoded string
     */
    public String htmlEncode(String str)
    {
        return StringEscapeUtils.escapeHtml4(str);
    }

    /**
     * Encodes a string suitable for use in XML (turns < to &lt: etc)
     * @param str String to encode
     * @return Returns the XML encoded string
     */
    public String xmlEncode(String str)
    {
        return StringEscapeUtils.escapeXml(str);
    }

    /**
     * Encodes a string suitable for use in JavaScript
     * @param str String to encode
     * @return Returns the Js encoded string
     */
    public String jsEncode(String str)
    {
        return StringEscapeUtils.escapeEcmaScript(str);
    }

    /**
     * Encodes a string suitable for use in a Java file
     * @param str String to encode
     * @return Returns the Java encoded string
     */
    public String jsonEncode(String str)
    {
        // Uses Java string-literal escaping, so a double quote becomes \" and a tab becomes \t.
        return StringEscapeUtils.escapeJava(str);
    }

    private static final EncodingUtils INSTANCE = new EncodingUtils();

    public static EncodingUtils instance()
    {
        return INSTANCE;
    }
}
