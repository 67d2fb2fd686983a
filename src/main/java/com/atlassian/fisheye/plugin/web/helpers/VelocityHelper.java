/*
 * Renders Velocity templates, found either by name on the class path or read from a stream, into a
 * writer. One engine is set up in the constructor and shared by both render methods.
 */
package com.atlassian.fisheye.plugin.web.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Renders the Velocity templates of the class path (the plugins' pages and mails).
 */
public class VelocityHelper {
    private final VelocityEngine engine;

    public VelocityHelper() {
        Properties props = new Properties();
        // Templates are looked up only through the class path loader.
        props.setProperty("resource.loader", "class");
        props.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        // NullLogChute drops the engine's own log output.
        props.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        props.setProperty("input.encoding", "UTF-8");
        engine = new VelocityEngine(props);
    }

    public void renderVelocityTemplate(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        // Strips one leading slash, because class path names are relative; "/mail/x.vm" becomes
        // "mail/x.vm", while "//x.vm" keeps one slash.
        engine.mergeTemplate(templateName.startsWith("/") ? templateName.substring(1) : templateName, "UTF-8",
                new VelocityContext(context), writer);
        // The writer is flushed but not closed; the caller owns it.
        writer.flush();
    }

    /** Renders the template read from the stream (closed when done). */
    public void renderVelocityTemplate(InputStream template, Map<String, Object> context, Writer writer) throws IOException {
        try (Reader reader = new InputStreamReader(template, StandardCharsets.UTF_8)) {
            // "template" is the name the engine gives this template in its messages.
            engine.evaluate(new VelocityContext(context), writer, "template", reader);
        }
        writer.flush();
    }
}
