/*
 * Loads FreeMarker mail templates from the classpath under /templates/fisheye as UTF-8, choosing
 * the html or text subfolder on each call.
 */
package com.atlassian.fecru.template;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;

/**
 * The mail templates (FreeMarker, under /templates/fisheye/text and /html of the classpath).
 */
public class TemplateManager {
    private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_23);

    public TemplateManager() {
        configuration.setClassForTemplateLoading(TemplateManager.class, "/templates/fisheye");
        configuration.setDefaultEncoding("UTF-8");
    }

    public Template getFishEyeTemplate(String name, boolean html) throws IOException {
        // For example, name "commit.ftl" with html true loads /templates/fisheye/html/commit.ftl.
        // A missing template raises an IOException.
        return configuration.getTemplate((html ? "html/" : "text/") + name);
    }
}
