/*
 * Checks a key store password by loading the store at the path with it.
 */
package com.evbevex.fisheye.web.admin.util;

import com.evbevex.fisheye.io.IOHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class SSLUtils {

    /**
     * True when the key store at path opens with password (or has no password to check).
     */
    public static boolean isCorrectKeystorePassword(String path, String password) throws IOException {
        if (password == null) {
            return true;
        }
        // The file is opened before the try, so a missing file's exception propagates and nothing
        // needs closing.
        InputStream in = new FileInputStream(path);
        try {
            KeyStore.getInstance(KeyStore.getDefaultType()).load(in, password.toCharArray());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        } catch (IOException e) {
            // A wrong password commonly surfaces as an IOException caused by
            // UnrecoverableKeyException, which is answered false; other I/O errors are rethrown.
            if (e.getCause() instanceof java.security.UnrecoverableKeyException) {
                return false;
            }
            throw e;
        } finally {
            IOHelper.close(in);
        }
    }
}
