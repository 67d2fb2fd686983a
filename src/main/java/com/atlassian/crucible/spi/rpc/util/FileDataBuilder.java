/*
 * Builds FileData from a string, encoding it as UTF-8 bytes labelled text/plain; the name and the
 * description are optional chained setters and stay null if never called.
 */
package com.atlassian.crucible.spi.rpc.util;

import com.atlassian.crucible.spi.services.FileData;
import java.nio.charset.StandardCharsets;

/**
 * Builds the {@link FileData} of an upload, by default UTF-8 text.
 */
public class FileDataBuilder {
    private byte[] content;
    private String name;
    private String description;
    private String contentType;

    private FileDataBuilder(byte[] content) {
        this.content = content;
        this.contentType = "text/plain";
    }

    public static FileDataBuilder create(String content) {
        // A null content throws a NullPointerException here, before any builder exists.
        return new FileDataBuilder(content.getBytes(StandardCharsets.UTF_8));
    }

    public FileDataBuilder name(String name) {
        this.name = name;
        return this;
    }

    public FileDataBuilder description(String description) {
        this.description = description;
        return this;
    }

    public FileData build() {
        // The charset label is fixed to match the encoding used in create.
        return new FileData(content, name, description, contentType, "UTF-8");
    }
}
