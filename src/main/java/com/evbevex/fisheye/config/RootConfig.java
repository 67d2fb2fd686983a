package com.evbevex.fisheye.config;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.DatabaseType;
import com.evbevex.fisheye.config1.DriverSource;
import com.evbevex.fisheye.config1.LicenseType;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.WebServerType;
import com.evbevex.fisheye.license.LicenseHolder;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.syntax.SyntaxDefinitions;
import com.evbevex.fisheye.user.UserManager;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

import org.apache.xmlbeans.XmlException;

/**
 * The loaded config.xml of this instance.
 */
public class RootConfig {
    private static final Linker DEFAULT_LINKER = new Linker() {
    };

    private final SyntaxDefinitions syntaxDefinitions = new SyntaxDefinitions();

    private File configFile;
    private ConfigDocument configDocument;
    private LicenseInfo license;

    public void load(File file) throws IOException, ConfigException {
        try {
            load(ConfigDocument.Factory.parse(file));
        } catch (XmlException e) {
            throw new ConfigException("Invalid configuration file " + file + ": " + e.getMessage(), e);
        }
        // Set only after a successful parse, so a file that fails to parse leaves the previous
        // file and document in place.
        configFile = file;
        // An id is made whether the licence element or only its SID is missing. An existing SID is
        // never replaced.
        if (getConfig().getLicense() == null || getConfig().getLicense().getSID() == null) {
            LicenseType license = getConfig().getLicense() == null ? getConfig().addNewLicense() : getConfig().getLicense();
            // kept with the next save of config.xml
            license.setSID(newServerId());
        }
    }

    /** A new id of this server (its SID): four groups of four letters and digits. */
    private static String newServerId() {
        // Sixteen draws from these 36 characters, with a dash before draws 4, 8 and 12, give a
        // 19-character id of the form XXXX-XXXX-XXXX-XXXX.
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        java.security.SecureRandom random = new java.security.SecureRandom();
        StringBuilder sid = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sid.append(i > 0 && i % 4 == 0 ? "-" : "").append(chars.charAt(random.nextInt(chars.length())));
        }
        return sid.toString();
    }

    public void load(ConfigDocument document) throws ConfigException {
        // Checked before assigning, so a document without <config> leaves the previous one loaded.
        if (document.getConfig() == null) {
            throw new ConfigException("config.xml has no <config> element");
        }
        configDocument = document;
        fillRepositoryDefaults(document.getConfig());
    }

    /** Adds the repository defaults that config.xml leaves out, so that each has its schema defaults. */
    private static void fillRepositoryDefaults(ConfigDocument.Config config) {
        // Each element is added empty, so later getters find an element instead of null.
        // isAnonAccessAllowed relies on the security element made below.
        RepositoryDefaultsType defaults = config.isSetRepositoryDefaults() ? config.getRepositoryDefaults()
                : config.addNewRepositoryDefaults();
        if (!defaults.isSetAllow()) {
            defaults.addNewAllow();
        }
        if (!defaults.isSetSecurity()) {
            defaults.addNewSecurity();
        }
        if (!defaults.isSetTextIndexer()) {
            defaults.addNewTextIndexer();
        }
        if (!defaults.isSetWatches()) {
            defaults.addNewWatches();
        }
        if (!defaults.isSetChangesetDiscussions()) {
            defaults.addNewChangesetDiscussions();
        }
        for (RepositoryType repository : config.getRepositoryArray()) {
            if (!repository.isSetSecurity()) {
                repository.addNewSecurity(); // use-defaults
            }
        }
        SecurityType security = config.isSetSecurity() ? config.getSecurity() : config.addNewSecurity();
        if (!security.isSetBuiltIn()) {
            security.addNewBuiltIn();
        }
        if (!security.getBuiltIn().isSetSignup()) {
            security.getBuiltIn().addNewSignup();
        }
    }

    /** The program's user manager (the "userManager" bean). */
    public UserManager getUserManager() {
        // Looked up on each call, so it needs the Spring context to be set; before that,
        // SpringContext.getComponent throws a NullPointerException.
        return SpringContext.getComponent("userManager");
    }

    /** Whether config.xml lets anonymous users in. */
    public boolean isAnonAccessAllowed() {
        return getConfig().getSecurity().getAllowAnon();
    }

    /**
     * Loads the licence of config.xml's keys: what decodes is this instance's licence; with no key decoded the
     * licence is missing.
     */
    public void loadLicense() {
        LicenseType keys = getConfig().getLicense();
        // With no <license> element, both keys go in as null.
        LicenseHolder holder = LicenseHolder.makeFishEyeCrucibleLicense(keys == null ? null : keys.getFisheye(),
                keys == null ? null : keys.getCrucible());
        // Null when neither key decodes, so callers of getLicense must handle null.
        license = holder.hasFishEye() || holder.hasCrucible()
                ? new LicenseInfo(holder.getFishEyeLicense(), holder.getCrucibleLicense()) : null;
    }

    public ConfigDocument getConfigDocument() {
        return configDocument;
    }

    public ConfigDocument.Config getConfig() {
        return configDocument.getConfig();
    }

    public File getConfigFile() {
        return configFile;
    }

    /**
     * Writes the config document back to config.xml.
     */
    public void saveConfig() throws IOException {
        // configFile is set only by load(File), not by load(ConfigDocument).
        configDocument.save(configFile);
    }

    public RepositoryManager getRepositoryManager() {
        return SpringContext.getComponent("repositoryManager");
    }

    public LicenseInfo getLicense() {
        return license;
    }

    public void setLicense(LicenseInfo license) {
        this.license = license;
    }

    /**
     * The URL at which users reach this server, without a trailing slash: the web-server's site-url, else one made
     * from its HTTP listener and context.
     */
    public String getSiteURL() {
        WebServerType ws = getConfig().getWebServer();
        String url = ws.getSiteUrl();
        if (url == null) {
            String bind = ws.getHttp() == null ? "localhost:8060" : ws.getHttp().getBind();
            url = "http://" + (bind.startsWith(":") ? "localhost" + bind : bind) + getContextPath();
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The context path the web server serves under, "" for the root. */
    public String getContextPath() {
        String context = getConfig().getWebServer() == null ? null : getConfig().getWebServer().getContext();
        // A null context or "/" gives "", and both "fe" and "/fe" give "/fe".
        return context == null || context.equals("/") ? "" : (context.startsWith("/") ? context : "/" + context);
    }

    public SyntaxDefinitions getSyntaxDefinitions() {
        return syntaxDefinitions;
    }

    /** The linker of commit messages of sources without their own: it links nothing. */
    public Linker getDefaultLinker() {
        return DEFAULT_LINKER;
    }

    /**
     * Checks that the JDBC driver of config.xml's database can be had: a driver from the user (driverSource
     * "user") is a jar in FISHEYE_INST/lib.
     */
    public void setupDBDriver() throws ConfigException {
        DatabaseType db = getConfig().getDatabase();
        if (db != null && db.getConnection() != null && db.getConnection().getDriverSource() == DriverSource.USER) {
            // listFiles gives null when the folder is missing or unreadable. Any .jar passes; its
            // contents are not checked.
            File[] jars = new File(AppConfig.getInstanceDir(), "lib").listFiles((dir, name) -> name.endsWith(".jar"));
            if (jars == null || jars.length == 0) {
                throw new ConfigException("The JDBC driver of the database is to be in " + new File(AppConfig.getInstanceDir(), "lib"));
            }
        }
    }

    /** Makes the folder of the cross-repository index (cache/crossrep), which the repositories open. */
    public void initCrossRepLuceneIndex() {
        // The result of mkdirs is not checked, so an existing folder is fine.
        new File(AppConfig.getCacheDir(), "crossrep").mkdirs();
    }

    /** Forgets the loaded config.xml and licence, at the end of a command that loaded them. */
    public void fullShutdown() {
        license = null;
    }

    /** The time zone of this server (the JVM's), in which dates are shown and days end. */
    public TimeZone getTimezone() {
        return TimeZone.getDefault();
    }
}
