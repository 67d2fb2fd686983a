/*
 * Tests that EnvUtil.configureFromEnv rewrites a config.xml from FECRU_CONFIGURE_* environment
 * variables. Each test writes the small CONFIG document into a temporary file and sets variables
 * through the EnvironmentVariables rule. It then runs the method on the file and reads the file
 * back as UTF-8 text to look for the expected elements. Database variables yield a database
 * element with a built JDBC URL, an unknown type is refused without touching the file, and licence
 * variables add or remove keys.
 */
package com.evbevex.fisheye.config.env;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.EnvironmentVariables;
import org.junit.rules.TemporaryFolder;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

public class EnvUtilTest {
    /**
     * Minimal starting document with only a web-server element; the refusal test compares the file
     * to this exact string to show nothing was written.
     */
    private static final String CONFIG = "<config version=\"1.0\"><web-server><http bind=\":8060\"/></web-server></config>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The rule undoes every variable set in a test once the test ends, so settings don't leak
     * between tests.
     */
    @Rule
    public EnvironmentVariables env = new EnvironmentVariables();

    @Test
    public void databaseVariablesWriteTheDatabaseElement() throws Exception {
        env.set("FECRU_CONFIGURE_DB_TYPE", "postgresql");
        env.set("FECRU_CONFIGURE_DB_HOST", "dbhost");
        env.set("FECRU_CONFIGURE_DB_PORT", "5433");
        env.set("FECRU_CONFIGURE_DB_NAME", "crucible");
        env.set("FECRU_CONFIGURE_DB_USER", "fecru");
        env.set("FECRU_CONFIGURE_DB_PASSWORD", "secret");
        File config = config();

        EnvUtil.configureFromEnv(config);

        String xml = read(config);
        assertThat(xml, containsString("<database type=\"postgresql\">"));
        // Host, port and name appear in the URL in that order after the type's prefix, built from
        // the four variables above.
        assertThat(xml, containsString("jdbcurl=\"jdbc:postgresql://dbhost:5433/crucible\""));
        assertThat(xml, containsString("driver=\"org.postgresql.Driver\""));
        assertThat(xml, containsString("driverSource=\"bundled\""));
        // No variable sets the pool sizes, so 5 and 20 are values configureFromEnv supplies
        // itself.
        assertThat(xml, containsString("username=\"fecru\" password=\"secret\" minPoolSize=\"5\" maxPoolSize=\"20\""));
    }

    @Test
    public void anUnknownDatabaseTypeIsRefusedNamingTheAllowedOnes() throws Exception {
        env.set("FECRU_CONFIGURE_DB_TYPE", "foo");
        env.set("FECRU_CONFIGURE_DB_HOST", "dbhost");
        env.set("FECRU_CONFIGURE_DB_PORT", "5432");
        env.set("FECRU_CONFIGURE_DB_USER", "fecru");
        env.set("FECRU_CONFIGURE_DB_PASSWORD", "secret");
        File config = config();
        try {
            EnvUtil.configureFromEnv(config);
            fail();
        } catch (IllegalArgumentException e) {
            assertThat(e.getMessage(), containsString("Unknown value of database type: foo, should be one of: "));
            for (String type : new String[]{"hsql", "mysql", "oracle", "postgresql", "sqlserver2005", "sqlserver2008", "sqlserver2012"}) {
                assertThat(e.getMessage(), containsString(type));
            }
        }
        // A refused type must leave the file exactly as it was written.
        assertEquals(CONFIG, read(config));
    }

    @Test
    public void licenceVariablesSetAndClearTheKeys() throws Exception {
        env.set("FECRU_CONFIGURE_LICENSE_FISHEYE", "AAAB-fisheye-key");
        File config = config();
        EnvUtil.configureFromEnv(config);
        assertThat(read(config), containsString("<fisheye>AAAB-fisheye-key</fisheye>"));

        // A single space counts as clearing: the second run works on the file the first produced,
        // removes the fisheye element and adds the crucible key.
        env.set("FECRU_CONFIGURE_LICENSE_FISHEYE", " ");
        env.set("FECRU_CONFIGURE_LICENSE_CRUCIBLE", "AAAB-crucible-key");
        EnvUtil.configureFromEnv(config);
        assertThat(read(config), not(containsString("<fisheye>")));
        assertThat(read(config), containsString("<crucible>AAAB-crucible-key</crucible>"));
    }

    private File config() throws Exception {
        // TemporaryFolder.newFile fails if the name already exists, so config() can be called only
        // once per test.
        File config = tmp.newFile("config.xml");
        Files.write(config.toPath(), CONFIG.getBytes(StandardCharsets.UTF_8));
        return config;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
