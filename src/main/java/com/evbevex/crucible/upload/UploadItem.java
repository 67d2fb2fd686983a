/*
 * Records one upload: who sent it, its name, content type and charset as given, an optional
 * description, the path of the file holding its bytes, and when it was made.
 */
package com.evbevex.crucible.upload;

import com.atlassian.fecru.user.FecruUser;

import java.io.File;
import java.util.Date;

/**
 * A file a user uploaded (a patch or a file to review), kept on disk.
 */
public class UploadItem {
    private Integer id;
    private FecruUser user;
    private String originalName;
    private String description;
    private String contentType;
    private String charset;
    private String itemPath;
    private Long createDateTime;

    /**
     * No-argument constructor for Hibernate, which saves items in UploadManager; it leaves every
     * field null.
     */
    UploadItem() {
    }

    public UploadItem(FecruUser user, String originalName, String contentType, String charset, File itemFile) {
        this.user = user;
        this.originalName = originalName;
        this.contentType = contentType;
        this.charset = charset;
        // Only the path is kept; getItemFile rebuilds a File from it on each call.
        this.itemPath = itemFile.getPath();
        // Creation time is taken as epoch milliseconds at construction; getCreateDate wraps it in
        // a new Date on each call.
        this.createDateTime = System.currentTimeMillis();
    }

    public Integer getId() {
        return id;
    }

    public FecruUser getUser() {
        return user;
    }

    /**
     * The name of the file as uploaded.
     */
    public String getOriginalName() {
        return originalName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCharset() {
        return charset;
    }

    /**
     * The file holding the upload's content.
     */
    public File getItemFile() {
        return new File(itemPath);
    }

    public Date getCreateDate() {
        return new Date(createDateTime);
    }

    public Long getCreateDateTime() {
        return createDateTime;
    }
}
