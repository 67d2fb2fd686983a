package com.evbevex.fisheye;

import com.evbevex.fisheye.config.RootConfig;

import java.io.File;

/**
 * Where this installation (FISHEYE_HOME) and this instance (FISHEYE_INST) live, and the instance's config.
 */
public class AppConfig {
    public static final String HOME_PROP = "fisheye.home";
    public static final String INST_PROP = "fisheye.inst";
    public static final String WEBAPP_PROP = "fisheye.webapp";

    private static RootConfig sConfig = new RootConfig();

    public static RootConfig getsConfig() {
        return sConfig;
    }

    public static File getAppHome() {
        return new File(setting(HOME_PROP, "FISHEYE_HOME", "."));
    }

    public static File getInstanceDir() {
        return new File(setting(INST_PROP, "FISHEYE_INST", getAppHome().getPath()));
    }

    /**
     * The web application folder (WEB-INF and the views); $FISHEYE_INST/content is laid over it.
     */
    public static File getWebAppLocation() {
        String webapp = System.getProperty(WEBAPP_PROP);
        return webapp != null ? new File(webapp) : new File(getAppHome(), "src/main/webapp");
    }

    public static File getConfigurationFile() {
        return new File(getInstanceDir(), "config.xml");
    }

    public static File getVarDir() {
        return new File(getInstanceDir(), "var");
    }

    /** The folder of the application caches and indexes (each repository's cache is in var/cache). */
    public static File getCacheDir() {
        return new File(getInstanceDir(), "cache");
    }

    public static File getTempDir() {
        return new File(getVarDir(), "tmp");
    }

    /** Switches that turn features off, set as system properties. */
    /** The product this instance runs as: FishEye, with Crucible when the licence has it. */
    public static String getProductName() {
        return isCrucible() ? "FishEye and Crucible" : "FishEye";
    }

    /** Whether the licence includes Crucible. */
    /** Whether the licence includes FishEye. */
    public static boolean isFishEye() {
        return getsConfig().getLicense() != null && getsConfig().getLicense().isFishEye();
    }

    public static boolean isCrucible() {
        return getsConfig().getLicense() != null && getsConfig().getLicense().isCrucible();
    }

    /** Whether the licence has Crucible without FishEye. */
    public static boolean isCrucibleOnly() {
        return isCrucible() && !getsConfig().getLicense().isFishEye();
    }

    /** This build is the download of both products, FishEye and Crucible. */
    public static boolean isFisheyeDownload() {
        return true;
    }

    public static boolean isCrucibleDownload() {
        return true;
    }

    public static class Hacks {
        public static final boolean DISABLE_CONTENT_INDEXING = Boolean.getBoolean("fisheye.disable.content.indexing");
    }

    private static String setting(String property, String env, String defaultValue) {
        String value = System.getProperty(property);
        if (value == null) {
            value = System.getenv(env);
        }
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
