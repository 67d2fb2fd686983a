/*
 * Generates a 1024-bit RSA key pair with JSch and writes its private key twice, once plain and
 * once encrypted with a passphrase. It uploads each of them, and a file of non-key bytes, to the
 * instance's key-upload servlet as multipart form data. The plain key must come back as a
 * 36-character id of hex digits and dashes, while the other two are refused with their INVALID
 * messages.
 */
package com.evbevex.fisheye.ctl;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;
import org.junit.rules.TemporaryFolder;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * The SSH key upload of the started program: a key without passphrase is taken and gets an id, a key with one
 * and a file that is no key are refused.
 */
public class SshKeyUploadHttpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public RestoreSystemProperties restoreSystemProperties = new RestoreSystemProperties();

    @Test
    public void takesAPlainKeyAndRefusesOneWithAPassphrase() throws Exception {
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 1024);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        pair.writePrivateKey(plain);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        pair.writePrivateKey(encrypted, "secret".getBytes(StandardCharsets.US_ASCII));

        Run run = new Run();
        String url = UserLoginHttpTest.start(run, tmp.newFolder("inst"), "") + "/gwt/sshkeyupload";
        try {
            // 36 characters of hex digits and dashes is the 8-4-4-4-12 shape of a UUID string.
            assertTrue(message(upload(url, plain.toByteArray())).matches("[0-9a-f-]{36}"));
            assertThat(upload(url, encrypted.toByteArray()),
                    containsString("INVALID:FishEye does not currently support private keys requiring a passphrase"));
            assertThat(upload(url, "junk".getBytes(StandardCharsets.US_ASCII)),
                    containsString("INVALID:The file you uploaded is not a valid private key"));
        } finally {
            run.stop();
        }
    }

    private static String message(String response) {
        // The greedy leading .* makes the last CDATA section win, and (?s) lets . cross line
        // breaks; a response without CDATA comes back unchanged.
        return response.replaceAll("(?s).*CDATA\\[(.*)]].*", "$1");
    }

    private static String upload(String url, byte[] file) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        // The boundary XyZ declared here must match the delimiters written below: one part named
        // file with a filename, closed by --XyZ--.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"id_rsa\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // The key bytes are written raw, between the part headers and the closing boundary.
            out.write(file);
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
    }
}
