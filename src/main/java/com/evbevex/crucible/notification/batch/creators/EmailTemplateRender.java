package com.evbevex.crucible.notification.batch.creators;

import com.atlassian.fecru.template.TemplateManager;

/**
 * Renders the parts of a mail; a subject is one line.
 */
public class EmailTemplateRender {
    public EmailTemplateRender(TemplateManager templateManager) {
    }

    public String renderSubject(String subject) {
        // Each run of line breaks becomes one space: "a\r\n\nb" gives "a b".
        return subject.replaceAll("[\\r\\n]+", " ").trim();
    }
}
