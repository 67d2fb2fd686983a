/*
 * Runs the start command: it strips --instance, sets up console logging, rejects leftover
 * arguments and then starts. Start takes the instance lock before anything else, writes
 * environment overrides into config.xml, and loads that file and the licence. It then creates the
 * Spring context from the web app's WEB-INF/applicationContext.xml and starts the web server. The
 * three fields record what has been created, so stop undoes just that, whether after a failed
 * start or from the shutdown hook.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.env.EnvUtil;
import com.evbevex.fisheye.web.WebServer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.springframework.context.support.FileSystemXmlApplicationContext;

import static com.evbevex.fisheye.logging.Logs.APP_LOG;

/**
 * Starts the server: loads config.xml, creates the application context and starts the web server.
 */
public class Run extends BaseCommand {
    private static final String USAGE = "Usage: fisheyectl.sh start [--instance DIR] [--debug] [--quiet]";

    private FileSystemXmlApplicationContext applicationContext;
    private WebServer webServer;
    private InstanceLock lock;

    protected int run(String... args) {
        List<String> argList = new LinkedList<>(Arrays.asList(args));
        if (!overrideFishEyeInst(argList, System.err)) {
            System.err.println(USAGE);
            return 1;
        }
        setupLogging(true);
        // Anything left after the known flags are removed is refused. For the arguments "--foo",
        // the list stays non-empty, "Invalid arguments: --foo" and the usage are printed, and 1 is
        // returned.
        if (!handleCommonArguments(argList, System.err) || !argList.isEmpty()) {
            reportBadArgument(argList);
            System.err.println(USAGE);
            return 1;
        }
        try {
            start();
            return 0;
        } catch (Exception e) {
            APP_LOG.error("Failed to start: " + e.getMessage(), e);
            stop();
            return 1;
        }
    }

    void start() throws Exception {
        File configFile = AppConfig.getConfigurationFile();
        APP_LOG.info("Starting with FISHEYE_INST " + AppConfig.getInstanceDir().getAbsolutePath());
        lock = InstanceLock.acquireLock();
        if (lock == null) {
            throw new ConfigException("FishEye appears to be running on " + AppConfig.getInstanceDir().getAbsolutePath());
        }
        try {
            // The overrides are saved before loading so the load sees them. An XmlException from
            // this step is not an IOException and reaches run's catch unwrapped.
            EnvUtil.configureFromEnv(configFile);
            AppConfig.getsConfig().load(configFile);
            loadLicense();
        } catch (IOException e) {
            throw new ConfigException("Cannot read " + configFile + ": " + e.getMessage(), e);
        }
        File contextFile = new File(AppConfig.getWebAppLocation(), "WEB-INF/applicationContext.xml");
        applicationContext = new FileSystemXmlApplicationContext(contextFile.toURI().toString());
        webServer = new WebServer();
        webServer.start();
        APP_LOG.info("Server started on " + webServer.getDesc() + ".");
    }

    /** Loads the licence of config.xml's keys. */
    void loadLicense() {
        AppConfig.getsConfig().loadLicense();
    }

    void stop() {
        // Each part is null-checked because start can fail after any step.
        if (webServer != null) {
            webServer.stop();
        }
        if (applicationContext != null) {
            applicationContext.close();
        }
        if (lock != null) {
            lock.release();
            lock = null;
        }
    }

    public static void main(String[] args) {
        final Run run = new Run();
        int status = run.run(args);
        if (status != 0) {
            System.exit(status);
        }
        // The hook is added only after a successful start.
        Runtime.getRuntime().addShutdownHook(new Thread(run::stop));
    }
}
