/*
 * Tests that WebServer serves the webapp in src/main/webapp with the instance's content folder
 * laid over it, that the site URL ends with the configured context, and that an SSL listener with
 * only a keystore password starts without reading stdin. Each test builds a RootConfig from inline
 * XML and uses TemporaryFolder for the instance and work directories.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Connector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

public class WebServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void servesTheWebappWithTheInstanceContentLaidOverIt() throws Exception {
        // custom.txt is written only here, under the instance's content folder, so getting it back
        // over HTTP shows that the instance content is served.
        File inst = tmp.newFolder("inst");
        File content = new File(inst, "content");
        content.mkdirs();
        Files.write(new File(content, "custom.txt").toPath(), "from content".getBytes(StandardCharsets.UTF_8));
        RootConfig config = new RootConfig();
        config.load(ConfigDocument.Factory.parse("<config><web-server><http bind=\"127.0.0.1:0\"/></web-server></config>"));

        WebServer server = new WebServer(config, new File("src/main/webapp"), inst, tmp.newFolder("tmp"));
        server.start();
        try {
            // Bind port 0 lets the system pick a free port, so the real port is read from the
            // connector only after start().
            Connector http = server.getServer().getConnectors()[1];
            String base = "http://127.0.0.1:" + http.getLocalPort();
            // read fetches the whole body as UTF-8; the root page must carry the product name and
            // version.
            assertThat(read(base + "/"), containsString("FishEye and Crucible 4.5.3"));
            assertEquals("from content", read(base + "/custom.txt"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theSiteUrlEndsWithTheContextPath() throws Exception {
        RootConfig config = new RootConfig();
        config.load(ConfigDocument.Factory.parse("<config><web-server context=\"fecru\"><http bind=\"127.0.0.1:8060\"/></web-server></config>"));
        assertEquals("http://127.0.0.1:8060/fecru", config.getSiteURL());
    }

    @Test
    public void anSslListenerWithoutTruststoreAsksForNoPassword() throws Exception {
        File inst = tmp.newFolder("inst");
        // keytool writes a PKCS12 keystore into the instance directory, and the config names it
        // only as ks.p12, so the test relies on that path being resolved against the instance
        // directory.
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "fe", "-dname", "CN=localhost",
                "-storetype", "PKCS12", "-keystore", new File(inst, "ks.p12").getPath(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        RootConfig config = new RootConfig();
        config.load(ConfigDocument.Factory.parse("<config><web-server><ssl bind=\"127.0.0.1:0\" keystore=\"ks.p12\" "
                + "keystore-password=\"secret\"/></web-server></config>"));
        InputStream in = System.in;
        // Any read of System.in now throws, so a password prompt fails the test instead of
        // blocking it.
        System.setIn(new InputStream() {
            public int read() {
                throw new AssertionError("stdin was read");
            }
        });
        WebServer server = new WebServer(config, new File("src/main/webapp"), inst, tmp.newFolder("tmp"));
        try {
            server.start();
            assertThat(server.getDesc(), containsString("(https)"));
        } finally {
            // Restored in finally so that later tests get the real stdin back, even when start
            // fails.
            System.setIn(in);
            server.stop();
        }
    }

    private static String read(String url) throws Exception {
        return IOUtils.toString(new URL(url), StandardCharsets.UTF_8);
    }
}
