/*
 * Starts the full server on a fresh instance folder and checks how the product database is set up.
 * instance writes a config.xml with a loopback HTTP bind and an optional database element; start
 * points the instance property at it and starts a new Run, which stop tears down after each test.
 * startTwice starts on an empty database and checks state, schema version 106 and an exact table
 * match. It then saves a user, stops, starts again and looks the user up. Other cases raise the
 * stored schema version or use a PostgreSQL database whose encoding is not UTF-8, and the
 * PostgreSQL cases are skipped, not failed, when no server answers.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.hibernate.DBControlFactory;
import com.evbevex.crucible.hibernate.DBInfo;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.hibernate.Session;
import org.hibernate.mapping.Table;
import org.hibernate.tool.hbm2ddl.SchemaValidator;
import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.ExpectedSystemExit;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.BeanCreationException;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

/**
 * The product database through the server's start: created when empty, opened when it exists. The PostgreSQL
 * cases run where .ci/run's server is reachable (user fecru, databases fecru_test in UTF-8 and fecru_test_ascii).
 */
public class DatabaseStartTest {
    private static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public ExpectedSystemExit exit = ExpectedSystemExit.none();

    /**
     * Set by start; stays null if a test never started, so stop skips it.
     */
    private Run run;

    @After
    public void stop() {
        if (run != null) {
            run.stop();
        }
        System.clearProperty(AppConfig.INST_PROP);
    }

    @Test
    public void anEmptyInstanceGetsAnHsqlDatabaseThatTheNextStartOpens() throws Exception {
        // An empty database element leaves the default HSQL database, whose schema is PUBLIC in
        // upper case, unlike PostgreSQL's lower-case public.
        startTwice(instance(""), "PUBLIC");
        assertEquals(true, new File(AppConfig.getVarDir(), "data/crudb/crucible.script").isFile());
    }

    @Test
    public void aDatabaseOfANewerSchemaVersionIsNotOpened() throws Exception {
        File inst = instance("");
        start(inst);
        try (Connection c = currentDatabaseConnection(); Statement s = c.createStatement()) {
            // Raising the stored version to 107, one above the 106 accepted here, must make the
            // next start fail with a message naming both numbers.
            s.executeUpdate("UPDATE cru_version SET cru_version = 107");
            c.commit();
        }
        // The first run is stopped before the second start reopens the same instance.
        run.stop();
        try {
            start(inst);
            fail();
        } catch (BeanCreationException e) {
            assertThat(e.getMessage(), containsString("The current database schema version is 107, but it should be 106 or below"));
        }
    }

    @Test
    public void anEmptyPostgresqlDatabaseIsCreatedAndOpened() throws Exception {
        try (Connection c = postgres("fecru_test"); Statement s = c.createStatement()) {
            // Dropping and recreating the public schema empties the database, so the first start
            // has to create every table.
            s.execute("DROP SCHEMA public CASCADE");
            s.execute("CREATE SCHEMA public");
        }
        startTwice(instance(postgresConfig("fecru_test")), "public");
    }

    @Test
    public void aPostgresqlDatabaseThatIsNotUtf8IsRefused() throws Exception {
        // Opening and closing a connection only checks that the database is reachable; if it is
        // not, postgres skips the test.
        postgres("fecru_test_ascii").close();
        StringWriter log = new StringWriter();
        // The app log is captured in memory so the assertions run after the exit can read the
        // encoding messages.
        Logs.APP_LOG.addAppender(new WriterAppender(new SimpleLayout(), log));
        File inst = instance(postgresConfig("fecru_test_ascii"));
        // checkAssertionAfterwards runs the log checks once the exit with status 1 has been
        // caught.
        exit.expectSystemExitWithStatus(1);
        exit.checkAssertionAfterwards(() -> {
            assertThat(log.toString(), containsString("PostgreSQL DB is using server encoding 'SQL_ASCII'"));
            assertThat(log.toString(), containsString("FeCru connecting to DB not using case-sensitive UTF8 encoding"));
        });
        // Swallowing the exception leaves the verdict to the exit rule and its log assertions.
        try {
            start(inst);
        } catch (BeanCreationException e) {
            // the context reports the refused start's System.exit
        }
    }

    private void startTwice(File inst, String schema) throws Exception {
        start(inst);
        // After the first start the database must be STARTED at version 106 with exactly the
        // mapped tables.
        DBInfo info = currentDatabase();
        assertEquals(DBInfo.DBState.STARTED, info.state());
        assertEquals(106, info.currentVersion().intValue());
        assertExactlyTheMappedTables(schema);
        // The user is saved in its own committed transaction and the session closed before the
        // stop, so the second start can only find it in the database.
        Session session = HibernateUtil.currentSession();
        session.beginTransaction();
        session.save(new FecruUser("alice"));
        session.getTransaction().commit();
        HibernateUtil.closeSession();
        run.stop();

        // The second start on the same instance must open the database the first one made, which
        // the found user shows.
        start(inst);
        assertEquals(DBInfo.DBState.STARTED, currentDatabase().state());
        assertEquals(106, currentDatabase().currentVersion().intValue());
        assertNotNull(HibernateUtil.currentSession().createQuery("from FecruUser where username = 'alice'").uniqueResult());
        HibernateUtil.closeSession();
    }

    /**
     * The schema scripts create the tables and columns of every mapping, and no other table.
     */
    private static void assertExactlyTheMappedTables(String schema) throws Exception {
        // SchemaValidator covers mapped tables and columns; the set comparison below adds that no
        // table outside the mappings exists.
        new SchemaValidator(HibernateUtil.getCfg()).validate();
        // Names are lower-cased on both sides so case differences between the mappings and the
        // database metadata don't count.
        Set<String> mapped = new TreeSet<String>();
        for (Iterator<Table> it = HibernateUtil.getCfg().getTableMappings(); it.hasNext(); ) {
            mapped.add(it.next().getName().toLowerCase());
        }
        Set<String> present = new TreeSet<String>();
        // The TABLE type filter limits the list to plain tables of the given schema.
        try (Connection c = currentDatabaseConnection();
             ResultSet rs = c.getMetaData().getTables(null, schema, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                present.add(rs.getString("TABLE_NAME").toLowerCase());
            }
        }
        assertEquals(mapped, present);
    }

    private void start(File inst) throws Exception {
        // Each start makes a new Run and overwrites run, so a test that starts twice stops the
        // first run itself, as startTwice and the version test do.
        System.setProperty(AppConfig.INST_PROP, inst.getPath());
        run = new Run();
        run.start();
    }

    private static DBInfo currentDatabase() {
        // Info and connection come from the control dbControlFactory holds now, so they reflect
        // the run started last.
        return SpringContext.<DBControlFactory>getComponent("dbControlFactory").getCurrentControl().getInfo();
    }

    private static Connection currentDatabaseConnection() throws Exception {
        return SpringContext.<DBControlFactory>getComponent("dbControlFactory").getCurrentControl().getConnection();
    }

    private File instance(String database) throws Exception {
        File inst = tmp.newFolder();
        // Port 0 lets the server take any free port, since these tests make no HTTP calls.
        String config = "<config version=\"1.0\"><web-server><http bind=\"127.0.0.1:0\"/></web-server>" + database + "</config>";
        Files.write(new File(inst, "config.xml").toPath(), config.getBytes(StandardCharsets.UTF_8));
        return inst;
    }

    private static String postgresConfig(String db) {
        return "<database type=\"postgresql\"><connection jdbcurl=\"" + PG_URL + db
                + "\" username=\"fecru\" password=\"fecru\"/></database>";
    }

    /**
     * A connection failure makes JUnit skip the test through assumeNoException, which throws, so
     * the return null is not reached.
     */
    private static Connection postgres(String db) {
        try {
            return DriverManager.getConnection(PG_URL + db, "fecru", "fecru");
        } catch (Exception e) {
            Assume.assumeNoException("no PostgreSQL server with database " + db, e);
            return null;
        }
    }
}
