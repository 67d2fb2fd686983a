/*
 * Collects error messages, both general and by field, in the order they are added. JAXB serialises
 * it field by field.
 */
package com.atlassian.crucible.plugins.ril.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Errors as JIRA's REST API gives them: messages, and messages by field.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Errors {
    @XmlElement
    private List<String> errorMessages = new ArrayList<String>();
    @XmlElement
    private Map<String, String> errors = new LinkedHashMap<String, String>();

    public void addError(String message) {
        errorMessages.add(message);
    }

    public void addError(String field, String message) {
        // A second message for the same field replaces the first.
        errors.put(field, message);
    }

    public boolean isEmpty() {
        return errorMessages.isEmpty() && errors.isEmpty();
    }

    @Override
    public String toString() {
        // Example: one message bad and one field error summary=required print as [bad]
        // {summary=required}.
        return errorMessages + " " + errors;
    }
}
