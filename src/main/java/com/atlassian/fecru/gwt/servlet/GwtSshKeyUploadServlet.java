/*
 * Receives one uploaded private SSH key, rejects uploads that are not exactly one file, and asks
 * the key manager whether it is passphrase-protected or unparseable. Accepted key text is kept in
 * the HTTP session under a random identifier, which is returned to the client; rejections return
 * strings prefixed INVALID: or ERROR:. The session's upload items are removed in a finally block,
 * and downloading a key is refused.
 */
package com.atlassian.fecru.gwt.servlet;

import com.atlassian.fecru.security.SshKeyManager;
import com.evbevex.fisheye.config.SpringContext;
import com.jcraft.jsch.JSchException;

import gwtupload.server.UploadAction;
import gwtupload.server.exceptions.UploadActionException;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;

/**
 * This class is the upload servlet, handling the actual upload of the ssh file.
 */
public class GwtSshKeyUploadServlet extends UploadAction {
    private static final long serialVersionUID = 2L;

    /**
     * Prefixes let the client tell rejections from success, which returns a bare identifier.
     */
    public static final String ERROR_PREFIX = "ERROR:";
    public static final String INVALID_PREFIX = "INVALID:";

    private SshKeyManager sshKeyManager;

    public String executeAction(HttpServletRequest request, List<FileItem> sessionFiles) throws UploadActionException {
        try {
            // validate the upload
            if (sessionFiles.size() != 1) {
                // Validation failures are thrown rather than returned; the finally block still
                // clears the uploaded items.
                throw new UploadActionException("Must upload exactly 1 file");
            }
            final FileItem item = sessionFiles.get(0);
            if (item.isFormField()) {
                throw new UploadActionException("Must not be a simple form field");
            }

            // attempt to parse the file
            final String contents = item.getString();
            try {
                // check if encrypted
                if (getSshKeyManager().isEncrypted(contents)) {
                    return INVALID_PREFIX + "FishEye does not currently support private keys requiring a passphrase";
                }
            } catch (JSchException e) {
                // Only parse failures whose message starts with this text count as an invalid key;
                // other errors from the key library are reported as save errors.
                if (e.getMessage().startsWith("invalid privatekey")) {
                    return INVALID_PREFIX + "The file you uploaded is not a valid private key";
                }
                return ERROR_PREFIX + "Could not save private key: " + e.getMessage();
            } catch (IOException e) {
                return ERROR_PREFIX + "Could not save private key: " + e.getMessage();
            }

            // on success, put the key in the session to be retrieved by GWT
            return storeKeyInSession(contents, request.getSession());
        } finally {
            removeSessionFileItems(request);
        }
    }

    private SshKeyManager getSshKeyManager() {
        if (sshKeyManager == null) {
            // Fetched from the Spring context on first use and cached in the field.
            sshKeyManager = (SshKeyManager) SpringContext.getComponent("sshKeyManager");
        }

        return sshKeyManager;
    }

    private String storeKeyInSession(String contents, HttpSession session) {
        // Each upload is stored under its own random session key, so several uploaded keys don't overwrite each other.
        final String newKey = UUID.randomUUID().toString();
        // The attribute name is the returned identifier followed by .private.
        session.setAttribute(newKey + ".private", contents);
        return newKey;
    }

    @Override
    public void getUploadedFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
        renderXmlResponse(request, response, "<error>downloading ssh keys is not supported</error>");
    }
}
