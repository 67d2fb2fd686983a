package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.crucible.upload.UploadManager;

import java.io.IOException;

/**
 * The files of snippets: uploaded text reviewed as a whole.
 */
public class SnippetManager {
    /**
     * Uploads the text as a file of the snippet.
     *
     * @param author who wrote it, null for the snippet's creator
     */
    public Review addFileToSnippet(Review snippet, String fileName, String content, String contentType,
                                   ContentManager contentManager, FecruUser author) throws IOException {
        // The creator stands in when no author is given. The upload and its file info are in that
        // user's name.
        FecruUser user = author != null ? author : snippet.getCreator();
        UploadItem upload = UploadManager.createUploadItem(user, fileName, content, contentType, null);
        FileRevisionInfo info = UploadManager.getToFRI(upload, null, user.getUsername(), fileName, null, contentType,
                null);
        // Each snippet has its own upload source, "UPLOAD:" followed by its id, e.g. "UPLOAD:5".
        CrucibleRevision revision = contentManager.makeCrucibleRevision("UPLOAD:" + snippet.getId(), info);
        revision.setUploadItem(upload);
        FileRevisionExtraInfo frx = snippet.addRevision(revision);
        // A snippet file is shown as whole text, not as a diff.
        frx.setShowAsDiff(false);
        return snippet;
    }
}
