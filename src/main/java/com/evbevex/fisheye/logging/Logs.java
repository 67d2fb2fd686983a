/*
 * Holds the application's shared log4j loggers and static switches that change their levels
 * together. init bridges java.util.logging into SLF4J once and sets the console appender to INFO.
 * setupDebugMode and disableDebugMode move APP_LOG and a fixed list of other package loggers
 * between DEBUG and INFO and tell Spring DebugAware components. Wire and mail loggers have their
 * own switches, and the Warnings flags are static state shared across the process.
 */
package com.evbevex.fisheye.logging;

import com.atlassian.fecru.utils.DebugAware;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.web.admin.actions.HtmlTesterLayout;
import com.google.common.collect.ImmutableList;

import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogManager;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.WriterAppender;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Shared loggers and helpers for switching between quiet, normal and debug logging.
 */
@SuppressWarnings("unchecked")
public class Logs
{

    /**
     * Static mutable flags, each starting true, shared by all code in the process.
     */
    public static class Warnings
    {
        public static boolean warnOnDupicatesInAttic = true;
        public static boolean warnOnDupicatesInAtticJustOnce = true;
        public static boolean warnMailerNotConfiguredJustOnce = true;
    }

    /**
     * Logger for App configuration and processing. In production should log at WARN, INFO
     * level and in debugMode to DEBUG.
     */
    public static final Logger  APP_LOG = Logger.getLogger("fisheye");

    /**
     * Logger for Mail configuration and processing.
     */
    public static final Logger  MAIL_LOG = Logger.getLogger("fisheye.mail");

    /**
     * Loggers outside the fisheye hierarchy whose level setDebugMode changes together with
     * APP_LOG; the list is immutable, so adding one means editing it here.
     */
    private static final List<String> otherDebugLoggers =
            new ImmutableList.Builder<String>()
            .add("com.atlassian.stash.rest.client.applinks")
            .add("com.atlassian.fecru.plugin.jira")
            .add("com.atlassian.fecru.plugins.jirarest")
            .add("com.atlassian.crucible.plugins.branchreview")
            .add("com.atlassian.analytics")
            .add("com.atlassian.fecru.plugin.analytics")
            .add("com.atlassian.sal.fisheye")
            .add("com.atlassian.fisheye.repositron")
            .add("com.atlassian.troubleshooting")
            .add("com.atlassian.crowd")
            .add("com.atlassian.event.remote")
            .build();

    public static final String HTTPCLIENT_WIRE = "org.apache.http.wire";

    public static Priority                       setConsoleLevel(final Priority threshold)
    {
        return Logs.setAppenderThreshold("console", threshold);
    }

    public static Priority                       setAppenderThreshold(final String name, final Priority threshold)
    {
        // Only appenders attached directly to APP_LOG are found. Returns the previous threshold so
        // callers can restore it, or null when no such appender exists or it is not an
        // AppenderSkeleton.
        final Appender appender = APP_LOG.getAppender(name);
        if (appender != null && appender instanceof AppenderSkeleton)
        {
            final AppenderSkeleton skeleton = (AppenderSkeleton) appender;
            final Priority old = skeleton.getThreshold();
            skeleton.setThreshold(threshold);
            return old;
        }
        return null;
    }

    public static void                           init()
    {
        // Bridge JUL to SLF4J for logging in third-party libraries
        boolean installSLF4JBridgeHandler = true;
        // Checking the root JUL logger first keeps repeated init calls from installing a second
        // bridge handler, which would forward every JUL record twice.
        final Handler[] handlers = LogManager.getLogManager().getLogger("")
                .getHandlers();
        if (handlers != null)
        {
            for (final Handler handler : handlers)
            {
                if (handler instanceof SLF4JBridgeHandler)
                {
                    installSLF4JBridgeHandler = false;
                    break;
                }
            }
        }
        if (installSLF4JBridgeHandler)
        {
            SLF4JBridgeHandler.install();
        }

        // Runs after the bridge check so console output starts at INFO whatever threshold the
        // configuration set.
        Logs.setConsoleLevel(Level.INFO);
    }

    private static int ANON_COUNTER = 1;

    public static Logger makeAnonymousLogger()
    {
        // Each call takes the next number, giving fisheye.debug.1, fisheye.debug.2 and so on;
        // these are children of APP_LOG in the log4j hierarchy and accept every level.
        final Logger log = Logger.getLogger("fisheye.debug." + ANON_COUNTER++);
        log.setLevel(Level.ALL);
        return log;
    }

    public static Appender makeTestAppender(final Writer writer, final String ndc, final Map style)
    {
        // Falls back to the layout's default style when none is given; immediate flush makes each
        // event reach the writer as soon as it is logged.
        final Layout layout = new HtmlTesterLayout(style != null ? style : HtmlTesterLayout.getDefaultStyle(), ndc);
        final WriterAppender appender = new WriterAppender(layout, writer);
        appender.setThreshold(Level.ALL);
        appender.setImmediateFlush(true);
        return appender;
    }

    public static boolean        isDebugMode()
    {
        // True only for exactly DEBUG; ALL, TRACE or an unset, inherited level all report false.
        return APP_LOG.getLevel() == Level.DEBUG;
    }

    public static void           setupQuietMode()
    {
        // Only silences the console appender; logger levels and other appenders are unchanged, and
        // setConsoleLevel(Level.INFO) undoes it.
        Logs.setConsoleLevel(Level.OFF);
    }

    public static void           setupDebugMode()
    {
        Logs.setDebugMode(Level.DEBUG);
    }

    public static void           disableDebugMode()
    {
        // Sets INFO rather than restoring whatever level the loggers had before debug mode.
        Logs.setDebugMode(Level.INFO);
    }

    private static void          setDebugMode(Level level)
    {
        //general fisheye debugging
        APP_LOG.setLevel(level);

        //other loggers
        for (final String loggerName : otherDebugLoggers)
        {
            Logger otherLog = Logger.getLogger(loggerName);
            otherLog.setLevel(level);
        }

        //if ('level' is 'debug') then 'reallyDebug' is true else 'reallyDebug' is false
        final boolean reallyDebug = level.equals(Level.DEBUG) ? true : false;

        // Components are notified only once the Spring context exists; before that only logger
        // levels change, and those components are not updated later by this method.
        if (SpringContext.isSetup())
        {
            List<DebugAware> change = SpringContext.getComponentsByClass(DebugAware.class);
            for (DebugAware c : change)
            {
                c.setDebug(reallyDebug);
            }
        }
    }

    public static void           disableWireDebugMode()
    {
        // OFF and DEBUG are the only two states set for the HTTP client wire logger; its earlier
        // level is not kept.
        Logger.getLogger(HTTPCLIENT_WIRE).setLevel(Level.OFF);
    }

    public static void           enableWireDebugMode()
    {
        Logger.getLogger(HTTPCLIENT_WIRE).setLevel(Level.DEBUG);
    }

    public static void           enableMailDebugLogging()
    {
        MAIL_LOG.setLevel(Level.DEBUG);
    }
    public static void           disableMailDebugLogging()
    {
        MAIL_LOG.setLevel(Level.INFO);
    }

    /**
     * While it is noisy to show a stack trace on screen for a warning, in debug logs, it is
     * worth logging.
     * @param baseMessage - message appended to Exception.toString and then logged as a Warning. Hint this
     *  would be the operation something tried to happen.
     * @param e - exception whose toString is added and then logged
     */
    public static void           logWarningWithDetailToDebug(String baseMessage, Throwable e)
    {
        // The warning carries only the exception's toString; the full stack trace goes to the
        // debug call, which is written only when APP_LOG is at DEBUG.
        final String warningMessage = baseMessage + ": " + e.toString() + (APP_LOG.isDebugEnabled() ?
                "(see debug logs for more details)" :
                        " (enable debug logging for more details)");
        APP_LOG.warn(warningMessage);
        APP_LOG.debug(baseMessage, e);
    }

    public static Logger loggerFor(Class<?> clazz)
    {
        // Ignores the class and returns the shared APP_LOG, so all callers log under the fisheye
        // logger.
        return APP_LOG;
    }

}
