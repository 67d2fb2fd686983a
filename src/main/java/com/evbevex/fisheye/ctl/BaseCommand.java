package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;

import java.io.PrintStream;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;

/**
 * Shared argument handling and logging set-up of the fisheyectl commands.
 */
public abstract class BaseCommand {

    /**
     * Handles "--instance DIR", which runs the command on another FISHEYE_INST.
     */
    protected static boolean overrideFishEyeInst(List<String> args, PrintStream err) {
        // Only the first "--instance" is handled.
        int i = args.indexOf("--instance");
        if (i < 0) {
            return true;
        }
        // After the flag is removed, its value sits at the same index: ["--instance", "/x",
        // "backup"] becomes ["/x", "backup"], and removing index 0 yields "/x".
        args.remove(i);
        if (i >= args.size()) {
            err.println("--instance must be followed by a FISHEYE_INST directory");
            return false;
        }
        // A system property, so it only affects what reads AppConfig.INST_PROP after this call.
        System.setProperty(AppConfig.INST_PROP, args.remove(i));
        return true;
    }

    /**
     * Configures log4j from log4j.properties, writing to the console when console is set.
     */
    protected static void setupLogging(boolean console) {
        URL config = BaseCommand.class.getClassLoader().getResource("log4j.properties");
        // Without log4j.properties on the class path, log4j keeps its current configuration.
        if (config != null) {
            PropertyConfigurator.configure(config);
        }
        Logs.init();
        if (!console) {
            Logs.setupQuietMode();
        }
    }

    /**
     * Handles --debug and --quiet, removing them from args.
     */
    protected static boolean handleCommonArguments(List<String> args, PrintStream err) {
        // Both flags may be given. Debug mode is set first, then the console level is set to WARN.
        if (args.remove("--debug")) {
            Logs.setupDebugMode();
        }
        if (args.remove("--quiet")) {
            Logs.setConsoleLevel(Level.WARN);
        }
        // Always true.
        return true;
    }

    protected static void reportBadArgument(List<String> args) {
        System.err.println("Invalid arguments: " + String.join(" ", args));
    }
}
