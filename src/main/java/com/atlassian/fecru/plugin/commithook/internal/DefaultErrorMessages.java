/*
 * Collects one hook's errors for a commit, rendering each error's HTML and plain-text Velocity
 * templates at the moment it is added. The shared commit context comes from a Supplier read on
 * every add, copied into a fresh map, then overlaid with the command and the error's own entries.
 * Rendering switches the thread's context class loader to the hook's, so templates resolve from
 * the hook's plugin, and switches it back afterwards.
 */
package com.atlassian.fecru.plugin.commithook.internal;

import com.atlassian.fecru.plugin.commithook.api.CommitHook;
import com.atlassian.fecru.plugin.commithook.api.ErrorMessages;
import com.atlassian.fisheye.plugin.web.helpers.VelocityHelper;
import com.google.common.base.Supplier;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The errors of a commit hook on a commit, rendered when added with the commit's context and the error's own.
 */
public class DefaultErrorMessages implements ErrorMessages, Iterable<DefaultErrorMessage> {
    private final CommitHook hook;
    private final VelocityHelper velocityHelper;
    private final Supplier<Map<String, Object>> context;
    private final List<DefaultErrorMessage> errors = new ArrayList<>();

    public DefaultErrorMessages(CommitHook hook, VelocityHelper velocityHelper, Supplier<Map<String, Object>> context) {
        this.hook = hook;
        this.velocityHelper = velocityHelper;
        this.context = context;
    }

    public void add(String command, String htmlTemplate, String plainTextTemplate, String logMessage, Map<String, Object> errorContext) {
        // Order sets precedence: the error's entries override "command", which overrides the
        // commit context; the copy keeps the supplier's map unchanged.
        Map<String, Object> all = new HashMap<>(context.get());
        all.put("command", command);
        // errorContext must not be null, as HashMap.putAll throws on null.
        all.putAll(errorContext);
        errors.add(new DefaultErrorMessage(command, render(htmlTemplate, all), render(plainTextTemplate, all), logMessage));
    }

    private String render(String template, Map<String, Object> context) {
        StringWriter out = new StringWriter();
        ClassLoader existing = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(hook.getClass().getClassLoader());
        try {
            velocityHelper.renderVelocityTemplate(template, context, out);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot render " + template, e);
        } finally {
            // Restored in finally so a failed render does not leave the thread on the hook's class
            // loader.
            Thread.currentThread().setContextClassLoader(existing);
        }
        return out.toString();
    }

    public boolean isEmpty() {
        return errors.isEmpty();
    }

    public Iterator<DefaultErrorMessage> iterator() {
        return errors.iterator();
    }
}
