/*
 * Carries an uploaded file's bytes together with its name, description, content type and charset,
 * all fixed at construction with no checks on any value.
 */
package com.atlassian.crucible.spi.services;

/**
 * A file uploaded to a review: its content, name, description, content type and character set.
 */
public class FileData {
    private final byte[] content;
    private final String name;
    private final String description;
    private final String contentType;
    private final String charset;

    public FileData(byte[] content, String name, String description, String contentType, String charset) {
        // The array is stored as passed, not copied, so later changes the caller makes to it show
        // through getContent.
        this.content = content;
        this.name = name;
        this.description = description;
        this.contentType = contentType;
        this.charset = charset;
    }

    public byte[] getContent() {
        return content;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCharset() {
        return charset;
    }
}
