/*
 * Rewrites config.xml from FECRU_CONFIGURE_ environment variables before the server loads it.
 * configureFromEnv parses the file only when at least one such variable exists, passes the same
 * config element to every configurer in ConfigureFromEnv.ALL, and saves the file only if one of
 * them reports a change.
 */
package com.evbevex.fisheye.config.env;

import com.evbevex.fisheye.config.env.config.ConfigureFromEnv;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.io.IOException;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * The FECRU_CONFIGURE_* environment variables, which the start writes into config.xml before loading it.
 */
public class EnvUtil {
    private static final String FECRU_CONFIGURE = "FECRU_CONFIGURE_";

    /**
     * Adds the prefix to a suffix, so fecruConfigure("X") gives "FECRU_CONFIGURE_X".
     */
    public static String fecruConfigure(String name) {
        return FECRU_CONFIGURE + name;
    }

    public static String getEnv(String name) {
        return System.getenv(name);
    }

    /**
     * Applies the variables to the config file, saving it when one changed it.
     */
    public static void configureFromEnv(File configFile) throws IOException, XmlException {
        // A missing path, a directory, or no variable with the prefix returns at once, without
        // parsing or rewriting the file.
        if (!configFile.isFile() || System.getenv().keySet().stream().noneMatch(k -> k.startsWith(FECRU_CONFIGURE))) {
            return;
        }
        ConfigDocument doc = ConfigDocument.Factory.parse(configFile);
        boolean changed = false;
        for (ConfigureFromEnv configurer : ConfigureFromEnv.ALL) {
            // Uses |= rather than ||, so every configurer still runs after an earlier one has
            // changed the document.
            changed |= configurer.configure(doc.getConfig());
        }
        if (changed) {
            doc.save(configFile, new XmlOptions().setSavePrettyPrint());
            Logs.APP_LOG.info("Saved the settings from the environment in " + configFile);
        }
    }
}
