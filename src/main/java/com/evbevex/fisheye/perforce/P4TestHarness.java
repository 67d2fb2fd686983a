/*
 * Runs a local Perforce server for scanner tests and builds a P4 repository engine that points at
 * it. startRepo sets the port and repository directory on the P4Server, loads checkpoint.1 and
 * starts it. createEngine turns the definition from createP4RepoDefinition into a
 * P4RepositoryEngine, and afterEngineStarted then probes the server with a client info call.
 * restoreDump replaces the repository files, and when an engine already exists it first stops the
 * server and afterwards restarts it. The case-sensitivity, charset and unicode settings are read
 * only when a definition is built or the server is started or stopped, so they must be set before
 * those calls.
 */
package com.evbevex.fisheye.perforce;

import com.atlassian.fecru.upgrade.DefaultUpgradeManager;
import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.rep.ScannerTestHarness;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.P4RepType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.UserPassAuthType;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.client.P4Client;
import com.evbevex.fisheye.perforce.client.P4ClientException;
import com.evbevex.fisheye.perforce.client.P4Exec;
import com.evbevex.fisheye.perforce.client.P4Server;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.impl.NullLicenseEnforcer;
import com.evbevex.fisheye.test.FisheyeTestEnv;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.net.SocketException;
import java.util.zip.ZipException;

import org.apache.xmlbeans.XmlException;

/**
 * Test harness implementation for perforce.
 * This harness starts the perforce server when started and requires the perforce client tools to be installed.
 * Configuration options:
 * {@link #setCaseSensitive(boolean)} informs the client whether p4 is setup to be case sensitive
 * {@link #setUnicode(boolean)} is this repository setup for unicode
 * {@link #setCharset(String)}
 */
public class P4TestHarness extends ScannerTestHarness<P4RepositoryEngine, P4Scanner> {

    /**
     * The single server this harness drives; its output and error text are printed when the server
     * does not answer.
     */
    private P4Server server = new P4Server();
    private static final String CHECKPOINT_NAME = "checkpoint.1";
    /**
     * The same port is used to start the server, in the repository definition and when polling for
     * the server.
     */
    private int serverPort = FisheyeTestEnv.P4D_PORT;

    private boolean caseSensitive;
    private String charset;
    private boolean unicode;


    /**
     * Non-empty p4d.exe and p4.exe system properties replace the executables through static
     * setters on P4Server and P4Exec.
     */
    public P4TestHarness() {
        // use system properties to define executables for p4 test
        String p4dExe = System.getProperty("p4d.exe");
        if (!Strings.isNullOrEmpty(p4dExe)) {
            P4Server.setP4dExecutable(p4dExe);
        }
        String p4Exe = System.getProperty("p4.exe");
        if (!Strings.isNullOrEmpty(p4Exe)) {
            P4Exec.setP4Executable(p4Exe);
        }
    }

    @Override
    protected P4RepositoryEngine createEngine() throws XmlException, IOException, ConfigException, DbException {
        RepositoryType repoDef = createP4RepoDefinition();

        P4ScmConfig p4Config = new P4ScmConfig(repoDef.getName(), null, repoDef.getPerforce());
        RepositoryConfig config = new RepositoryConfig(getRootConfig(), repoDef, p4Config, new NullLicenseEnforcer(), null);
        UpgradeManager upgradeManager = DefaultUpgradeManager.getInstance();
        // The cast holds because the definition carries a perforce section, which makes
        // createRepositoryEngine build a P4RepositoryEngine.
        return (P4RepositoryEngine) config.createRepositoryEngine(upgradeManager, getIndexingContext());
    }

    protected P4Cache getRevisionCache() {
        return (P4Cache) getEngine().getRevisionCache();
  }

    @Override
    protected void afterEngineStarted() throws DbException {
        // check the server is launched - this does often seem to take some time.
        final P4Client client = getRevisionCache().allocateClient();

        try {
            // A first failure is retried once after 10 seconds; if the retry fails too, the
            // server's output and error are printed and a RuntimeException ends the test run, but
            // an interrupted sleep skips the retry and the method returns normally.
            client.info();
        } catch (P4ClientException e) {
            try {
                Logs.APP_LOG.warn("Error trying to get client info - waiting 10 secs");
                Thread.sleep(10L * 1000L);
                client.info();
            } catch (InterruptedException e1) {
                //ignore
            } catch (P4ClientException e1) {
                System.out.println("Server failure:\noutput = " + server.getOutput() + "\nerror = " + server.getError());
                throw new RuntimeException("Server failed to run", e1);
            }

        } finally {
                getRevisionCache().returnClient(client);
        }
    }

    @Override
    protected void restoreDump(File dumpDir, File repoLocation) throws IOException, RepositoryClientException {
        // stop the the server while we set up the test
        boolean wasEngineRunning = engine != null;
        // A non-null engine means the server is up, so it is stopped and the port is polled until
        // connections fail before the old repository directory is deleted to any depth.
        if (wasEngineRunning) {
            stopRepo();
            waitForPortOpen(false);
            IOHelper.recursiveDelete(repoLocation, Integer.MAX_VALUE);
        }

        File depotZip = new File(dumpDir, "depot.zip");
        // Two dump layouts: depot.zip with checkpoint.1, where the checkpoint is copied and the
        // zip unpacked (a ZipException is ignored, leaving at least the checkpoint), or a plain
        // directory copied whole.
        if (depotZip.exists()) {
            File checkpoint = new File(dumpDir, CHECKPOINT_NAME);
            repoLocation.mkdirs();
            IOHelper.copy(checkpoint, repoLocation);
            try {
                IOHelper.unzip(depotZip, repoLocation);
            } catch (ZipException e) {
                // ignore
            }
        } else {
            IOHelper.copyDir(dumpDir, repoLocation);
        }
        File journalFile = new File(repoLocation, "journal");
        // The journal file must exist after the copy; if it cannot be touched, the restore aborts
        // with an IOException naming the file.
        if (!IOHelper.touch(journalFile)) {
            throw new IOException("Unable to touch journal file: " + journalFile.getAbsolutePath());
        }

        // Restarts only a server stopped above; startRepo loads the checkpoint again from the new
        // files.
        if (wasEngineRunning) {
            // restart the server
            startRepo();
            waitForPortOpen(true);
        }
    }

    /**
     * Wait at most 5 seconds for the port to open or shutdown
     */
    private void waitForPortOpen(boolean shouldBeOpen) throws IOException {
        // maxRepeat is tested after each probe and then decremented, so probes 1 to 50 can end the
        // loop and the 51st throws IllegalStateException; with 100 ms sleeps that is about 5
        // seconds.
        int maxRepeat = 50;
        boolean isOpen;
        do {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                //ignore
            }

            try {
                // A successful connect means the port is open; only SocketException counts as
                // closed, and other IOExceptions propagate to the caller.
                Socket socket = new Socket("localhost", serverPort);
                socket.close();
                isOpen = true;
            } catch (SocketException e) {
                isOpen = false;
            }
            if (maxRepeat-- <= 0) {
                throw new IllegalStateException("Failed waiting for perforce server");
            }
        } while (shouldBeOpen != isOpen);
    }

    @Override
    protected void startRepo() throws RepositoryClientException {
        // Port and root are set before the checkpoint is loaded and the server started; the
        // unicode flag is passed to both start and stop.
        server.setServerPort(serverPort);
        server.setServerRoot(getRepoDir());
        server.loadCheckpoint(CHECKPOINT_NAME);
        server.start(unicode);
    }

    @Override
    protected void stopRepo() {
        server.stop(unicode);
    }

    /**
     * @return a perforce repository definition
     */
    public com.evbevex.fisheye.config1.RepositoryType createP4RepoDefinition() throws IOException, XmlException {
        // Extends the base definition; the path is "//depot" plus any sub path, e.g. "/proj" gives
        // "//depot/proj", the charset is set only when given, and auth is added only with a
        // username, its password only when present.
        com.evbevex.fisheye.config1.RepositoryType repoDefinition = createRepoDefinition();

        P4RepType p4 = repoDefinition.addNewPerforce();
        p4.setServer("localhost");
        p4.setPort(BigInteger.valueOf(serverPort));
        String basePath = "//depot";
        if (getSubPath() != null) {
            basePath = basePath + getSubPath();
        }
        p4.setPath(basePath);
        p4.setCasesensitive(caseSensitive);
        if (charset != null) {
            p4.setCharset(charset);
        }
        p4.setUnicode(unicode);
        if (getUsername() != null) {
            UserPassAuthType p4Auth = p4.addNewAuth();
            p4Auth.setUsername(getUsername());
            if (getPassword() != null) {
                p4Auth.setPassword(getPassword());
            }
        }

        return repoDefinition;
    }

    //********************************************************************************************
    //Config


    /**
     * Informs the client that the underlying repo is/isn't being run in a case sensitive manner
     */
    public void setCaseSensitive(boolean caseSensitive) {
        // Only written into the definition by createP4RepoDefinition, so it must be set before the
        // engine is created.
        this.caseSensitive = caseSensitive;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * Informs the client & server that the underlying repo is/isn't unicode enabled
     */
    public void setUnicode(boolean unicode) {
        this.unicode = unicode;
    }
}
