/*
 * A JAX-RS body writer that Jersey picks for JSON responses whose entity is a JSONObject, writing
 * its compact text as UTF-8 bytes.
 */
package com.evbevex.fisheye.web.rest;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.json.JSONObject;

/**
 * Writes the org.json objects REST resources answer with as their JSON text.
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class JsonObjectWriter implements MessageBodyWriter<JSONObject> {
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Accepts JSONObject and any subclass of it.
        return JSONObject.class.isAssignableFrom(type);
    }

    public long getSize(JSONObject json, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Returning -1 tells JAX-RS the length is unknown before writing.
        return -1;
    }

    public void writeTo(JSONObject json, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> headers, OutputStream out) throws IOException {
        // The stream is neither flushed nor closed here, since the container owns it, and the
        // headers are left untouched.
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
