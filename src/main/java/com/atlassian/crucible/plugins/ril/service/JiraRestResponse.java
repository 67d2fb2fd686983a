/*
 * Captures a JIRA REST reply in immutable public fields, filled from a mutable
 * JiraRestResponseBuilder whose build passes itself to the private constructor. The public
 * constructor stands for a call that got no reply: status code 0, the error text as both status
 * message and general error, and no body or entity.
 */
package com.atlassian.crucible.plugins.ril.service;

import org.json.JSONObject;

/**
 * JIRA's answer to a REST call: status, body (as JSON when it is), errors, and whether credentials were wanted.
 */
public class JiraRestResponse {
    public final int statusCode;
    public final String statusMessage;
    public final Errors errors;
    public final String body;
    public final JSONObject entity;
    public final boolean credentialsRequired;

    /** An answer that never came: the error says why. */
    public JiraRestResponse(String error) {
        this(new JiraRestResponseBuilder(0, error).addError(error));
    }

    private JiraRestResponse(JiraRestResponseBuilder b) {
        statusCode = b.statusCode;
        statusMessage = b.statusMessage;
        // The builder's Errors object is shared, not copied, so adding errors through the builder
        // after build changes this response's errors.
        errors = b.errors;
        body = b.body;
        entity = b.entity;
        credentialsRequired = b.credentialsRequired;
    }

    public boolean hasErrors() {
        // A response made from an error string always reports errors, because that constructor
        // adds one message.
        return !errors.isEmpty();
    }

    @Override
    public String toString() {
        // Example: new JiraRestResponse("timeout") prints 0 timeout [timeout] {}.
        return statusCode + " " + statusMessage + " " + errors;
    }

    public static class JiraRestResponseBuilder {
        private final int statusCode;
        private final String statusMessage;
        /**
         * Starts empty, so addError works without a prior errors call; errors replaces it and
         * drops messages added before.
         */
        private Errors errors = new Errors();
        private String body;
        private JSONObject entity;
        private boolean credentialsRequired;

        public JiraRestResponseBuilder(int statusCode, String statusMessage) {
            this.statusCode = statusCode;
            this.statusMessage = statusMessage;
        }

        public JiraRestResponseBuilder errors(Errors errors) {
            this.errors = errors;
            return this;
        }

        public JiraRestResponseBuilder addError(String message) {
            errors.addError(message);
            return this;
        }

        public JiraRestResponseBuilder addError(String field, String message) {
            errors.addError(field, message);
            return this;
        }

        public JiraRestResponseBuilder body(String body) {
            this.body = body;
            return this;
        }

        public JiraRestResponseBuilder entity(JSONObject entity) {
            this.entity = entity;
            return this;
        }

        public JiraRestResponseBuilder credentialsRequired(boolean credentialsRequired) {
            this.credentialsRequired = credentialsRequired;
            return this;
        }

        public JiraRestResponse build() {
            return new JiraRestResponse(this);
        }
    }
}
