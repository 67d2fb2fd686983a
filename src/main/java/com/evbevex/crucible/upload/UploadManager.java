/*
 * Stores uploaded content as files under the app's var directory and records each in an UploadItem
 * saved through Hibernate. It also builds the file revision info that places an upload as the old
 * or new side of a review file. Both createUploadItem forms end in store, and info numbers each
 * upload by how many revisions its review item already holds.
 */
package com.evbevex.crucible.upload;

import com.atlassian.crucible.spi.services.FileData;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps uploaded files (patches, files to review) in var/data/uploads, each with its upload item.
 */
public class UploadManager {
    /** The folder uploads are kept in. */
    public static File getUploadDir() {
        return new File(AppConfig.getVarDir(), "data/uploads");
    }

    /** Stores text as an upload of the user. */
    public static UploadItem createUploadItem(FecruUser user, String name, String content, String contentType,
                                              String description) throws IOException {
        // Text is always stored as UTF-8 bytes and recorded with charset "UTF-8".
        return store(user, name, content.getBytes(StandardCharsets.UTF_8), contentType, "UTF-8", description);
    }

    public static UploadItem createUploadItem(FecruUser user, FileData file) throws IOException {
        // A FileData with no charset is recorded as UTF-8; its bytes are stored as given, not
        // re-encoded.
        return store(user, file.getName(), file.getContent(), file.getContentType(),
                file.getCharset() == null ? "UTF-8" : file.getCharset(), file.getDescription());
    }

    private static UploadItem store(FecruUser user, String name, byte[] content, String contentType, String charset,
                                    String description) throws IOException {
        File dir = getUploadDir();
        // Makes the folder and any missing parents on first use, and fails if the folder is
        // neither there nor creatable.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not make " + dir);
        }
        // createTempFile gives a fresh name of the form upload*.dat in the folder, so one upload
        // never overwrites another.
        File file = File.createTempFile("upload", ".dat", dir);
        Files.write(file.toPath(), content);
        // The item records the path of the file just written, so the bytes are on disk before the
        // item is saved in the current session.
        UploadItem item = new UploadItem(user, name, contentType, charset, file);
        item.setDescription(description);
        HibernateUtil.currentSession().save(item);
        return item;
    }

    /** The review's item of uploads of that name, null for none. */
    public static FileRevisionExtraInfo getFrxForPath(Review review, String name) {
        for (FileRevisionExtraInfo frx : review.getFrxs()) {
            CrucibleRevision r = frx.getFileRevision();
            // Matches on the item's current revision: its source name must start with "UPLOAD:"
            // and its path must equal the name exactly; items with no revision are skipped, and
            // the first match wins.
            if (r != null && r.getSourceName().startsWith("UPLOAD:") && r.getPath().equals(name)) {
                return frx;
            }
        }
        return null;
    }

    /** The info of an upload that is the old side of a file under review. */
    public static FileRevisionInfo getFromFRI(UploadItem item, String author, String name, String description,
                                              String contentType, FileRevisionExtraInfo frx) {
        return info(item, author, name, description, frx).setAdded(false).setModified(false).build();
    }

    /** The info of an upload that is the new side of a file under review, compared with diffRevision if any. */
    public static FileRevisionInfo getToFRI(UploadItem item, CrucibleRevision diffRevision, String author, String name,
                                            String description, String contentType, FileRevisionExtraInfo frx) {
        // With no diffRevision the upload is marked added; with one it is marked modified and
        // diffed against that revision's key.
        return info(item, author, name, description, frx)
                .setDiffRevision(diffRevision == null ? null : diffRevision.getRevInfoKey())
                .setAdded(diffRevision == null).setModified(diffRevision != null).build();
    }

    private static FileRevisionInfo.Builder info(UploadItem item, String author, String name, String description,
                                                 FileRevisionExtraInfo frx) {
        // Numbers uploads per item: an item already holding 2 revisions gives display name "3",
        // and no item gives "1".
        int iteration = frx == null ? 1 : frx.getFrxRevisions().size() + 1;
        return FileRevisionInfo.builder().setPath(name).setRevision(item.getId() + "")
                .setRevisionDisplayName(String.valueOf(iteration)).setAuthor(author)
                .setCommitDate(item.getCreateDate()).setCommitComment(description).setAnnotatable(true);
    }
}
