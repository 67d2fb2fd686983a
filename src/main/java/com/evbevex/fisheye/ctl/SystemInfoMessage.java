/*
 * Builds a plain-text support report on the running instance from its configuration document,
 * Spring-managed components, license data, JVM properties and management beans. getMessage empties
 * the one shared buffer, then calls the section writers in a fixed order. Each writer appends
 * lines through the println and printField helpers, which end every line with the platform
 * separator. If a section throws an Exception, the remaining sections are skipped, a warning is
 * logged and a closing note is added, so the caller still gets the text written so far.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.crowd.support.SupportInformationService;
import com.atlassian.extras.api.ProductLicense;
import com.atlassian.extras.common.LicenseException;
import com.atlassian.modzdetector.Modifications;
import com.atlassian.modzdetector.ModzRegistryException;
import com.atlassian.security.auth.trustedapps.TrustedApplication;
import com.atlassian.security.auth.trustedapps.TrustedApplicationsConfigurationManager;
import com.evbevex.crucible.CrucibleVersionInfo;
import com.evbevex.crucible.hibernate.DBControlFactory;
import com.evbevex.crucible.hibernate.DatabaseConfig;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FisheyeVersionInfo;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.ResourcesType;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.config1.WebServerType;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.support.ModzDetectorCache;
import com.evbevex.fisheye.support.SystemResourceMonitor;
import com.evbevex.fisheye.util.LargeNumberFormatter;
import com.evbevex.fisheye.web.admin.actions.plugins.PluginDataFactory;
import com.google.common.base.Strings;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * Each instance keeps one reusable buffer, and every getMessage call clears it first, so the
 * returned string holds only that call's output.
 */
public class SystemInfoMessage {

    /**
     * Created once in the constructor and shared by the version and license sections, which read
     * the release number, build number, server ID and license from it.
     */
    private final FisheyeVersionInfo feInfo;
    private final RootConfig rootConfig;
    /**
     * Read from rootConfig once, at construction. The site URL and the license, by contrast, are
     * fetched from rootConfig each time their sections run.
     */
    private final ConfigDocument.Config config;
    /**
     * Taken from the line.separator system property, so the report uses the host's line ending,
     * for example "\r\n" on Windows.
     */
    private final String lineSeparator;
    /**
     * Every section appends to this buffer instead of returning its own text, so output order
     * matches call order.
     */
    private final StringBuilder message;

    /**
     * creates a new system information objects
     *
     * @param rootConfig the rootConfig of the current running fisheye instance
     */
    public SystemInfoMessage(RootConfig rootConfig) {
        this.rootConfig = rootConfig;
        this.config = rootConfig.getConfig();
        this.feInfo = new FisheyeVersionInfo();
        lineSeparator = System.getProperty("line.separator");
        message = new StringBuilder();
    }

    /**
     * Appends the text followed by the stored separator. A null argument comes out as the word
     * "null", as StringBuilder does.
     */
    private void println(String line) {
        message.append(line).append(lineSeparator);
    }

    private void println() {
        message.append(lineSeparator);
    }

    /**
     * The label is appended with no added spacing; each caller pads its label and includes the
     * colon, so printField("Site URL      : ", "x") writes "Site URL      : x". The overloads
     * differ only in how StringBuilder renders the value: boolean as true or false, numbers in
     * decimal, null as "null".
     */
    private void printField(String name, String value) {
        message.append(name).append(value).append(lineSeparator);
    }

    private void printField(String name, boolean value) {
        message.append(name).append(value).append(lineSeparator);
    }

    private void printField(String name, int value) {
        message.append(name).append(value).append(lineSeparator);
    }

    private void printField(String name, BigInteger value) {
        message.append(name).append(value).append(lineSeparator);
    }

    private void printSeparator() {
        println("--------------------------");
    }

    /**
     * Writes four lines: a blank line, a dashed rule, the section name and another rule.
     */
    private void printSectionHeader(String sectionName) {
        println();
        printSeparator();
        println(sectionName);
        printSeparator();
    }

    /**
     * Builds a text report with information about the system
     */
    public String getMessage() {
        // Without this reset, a second call on the same instance would return the first report
        // followed by the second.
        message.setLength(0);
        // Sections are written in this order. An exception in any of them ends the sequence at
        // that point.
        try {
            addSystemInformation();
            addWebServerSetup();
            addModzInfo();
            addDatabaseConfig();
            addSecurityInfo();
            addPluginInfo();
            addTrustedApps();
            addLicenseDetails();
            addConnectionDetails();
        } catch (Exception e) {
            // The catch keeps whatever text is already in the buffer and adds a blank line plus a
            // notice, rather than throwing to the caller.
            Logs.APP_LOG.warn("Problem getting system information", e);
            println();
            println("Could not generate rest of system information");
        }
        return message.toString();
    }

    /**
     * These helpers share one section header and write consecutive lines under it, without
     * sub-headers.
     */
    private void addSystemInformation() {
        printSectionHeader("System Information");
        addVersionInfo();
        addEnvironment();
        addInputArgs();
        addMemoryInfo();
        addFileDescriptorInfo();
        addDebugState();
        addSvnLibraryInfo();
        addP4ClientInfo();
        addServerThreadConfig();
    }

    private void addConnectionDetails() {
        printSectionHeader("Connection Details");
        // Uses the site URL as rootConfig reports it, which is separate from the web server
        // element's siteUrl printed in the Webserver Setup section.
        printField("Site URL      : ", rootConfig.getSiteURL());
    }

    /**
     * Writes details about license
     */
    private void addLicenseDetails() {
        printSectionHeader("License Details:");
        final LicenseInfo lic = rootConfig.getLicense();
        // The server ID line is printed only when this value is neither null nor empty.
        final String sid = feInfo.getSid();

        // Stays null when no license is configured; otherwise it holds whatever the license
        // returns for the second product.
        ProductLicense cruLic = lic == null ? null : lic.getCrucibleLicense();

        if (!Strings.isNullOrEmpty(sid)) {
            printField("Server ID     : ", sid);
        }

        if (lic != null) {
            printField("Product       : ", lic.getProductName());

            // Joins the two descriptions only when they differ. For example, "A" and "B" give "A
            // B", while "A" and "A", or a null second description, give "A".
            StringBuilder licenseDescription = new StringBuilder();
            licenseDescription.append(lic.getFisheyeLicense().getDescription());
            if (cruLic != null && cruLic.getDescription() != null && !cruLic.getDescription().equals(lic.getFisheyeLicense().getDescription())) {
                licenseDescription.append(" ").append(cruLic.getDescription());
            }
            printField("License       : ", licenseDescription.toString());

            printField("Licensed To   : ", lic.getOwnerStatement());

            // Formats as year-month-day, 24-hour hours and minutes, and a numeric zone offset such
            // as +0000.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm Z");
            try {
                // Three outcomes, chosen in order: the soft expiry date if the license expires,
                // otherwise the latest allowed build date if one is set, otherwise "Never". A
                // LicenseException raised while reading these is printed on the Expires line in
                // place of a date.
                if (lic.expires())
                    printField("Expires       : ", format.format(lic.getSoftExpiryValue()));
                else if (lic.getLatestBuildAllowedValue() != null) {
                    printField("Expires       : ", format.format(lic.getLatestBuildAllowedValue()));
                } else {
                    println("Expires       : Never");
                }
            } catch (LicenseException e) {
                printField("Expires       : ", e.getMessage());
            }
            // User limits are printed only for licenses that are not unlimited, so an unlimited
            // license produces no line here.
            if (lic.getFisheyeLicense() != null && !lic.getFisheyeLicense().isUnlimitedNumberOfUsers()) {
                printField("Maximum Number of FishEye Users: ", lic.getFisheyeLicense().getMaximumNumberOfUsers());
            }
            if (cruLic != null) {
                if (!cruLic.isUnlimitedNumberOfUsers())
                    printField("Maximum Number of Crucible Users: ", cruLic.getMaximumNumberOfUsers());

            }

        }

        // Adds a blank line after this section, whether or not a license was present.
        println();
    }

    /**
     * Writes details about trusted applications
     */
    private void addTrustedApps() {
        printSectionHeader("Trusted Applications:");
        final TrustedApplicationsConfigurationManager trustedApplicationsManager =
                (TrustedApplicationsConfigurationManager) SpringContext.getComponent("trustedApplicationsManager");
        // Writes one ID per line. If no trusted applications are configured, only the section
        // header appears.
        for (TrustedApplication app : trustedApplicationsManager.getTrustedApplications()) {
            println(app.getID());
        }
    }

    /**
     * Writes details about installed plugins
     */
    private void addPluginInfo() {
        printSectionHeader("Installed Plugins");

        final PluginDataFactory pdf = (PluginDataFactory) SpringContext.getComponent("pluginDataFactory");
        pdf.getPluginData(null, null);
        // Info string for one plugin assumes 4 columns, which correspond to headers below

        println(String.format("  %60s|%20s|%30s|%10s", " Name ", " Version ", " Vendor ", " State "));

        // Each plugin row uses the same widths as the header so the columns line up.
        for (PluginDataFactory.PluginData p : pdf.getPluginData(null, null)) {
            println(String.format("  %60s|%20s|%30s|%10s",
                    p.getName(),
                    p.getVersion(),
                    p.getVendor(),
                    p.getState()));
        }
    }

    private void addSecurityInfo() {
        printSectionHeader("User management");

        // The user-directory support service is asked for its text with a null argument, and the
        // result is printed as it comes, followed by a rule.
        SupportInformationService crowdSupportService = SpringContext.getComponent(SupportInformationService.class, "crowdSupportInformationService");
        String supportInformation = crowdSupportService.getSupportInformation(null);
        println(supportInformation);
        printSeparator();

        final SecurityType securityType = config.getSecurity();

        // The custom and AJP blocks are checked independently. If neither is set, nothing follows
        // the rule above.
        if (securityType.isSetCustom()) {
            printField("Type           : ", "Custom");
            printField("Classname      : ", securityType.getCustom().getClassname());
            printField("Auto add users : ", securityType.getCustom().getAutoAdd());
            printField("Properties     : ", securityType.getCustom().getProperties());
            printSeparator();
        }

        if (securityType.isSetAjp()) {
            printField("Type           : ", "Ajp");
            printField("Auto add users : ", securityType.getAjp().getAutoAdd());
            printSeparator();
        }
    }

    /**
     * Adds database configuration
     */
    private void addDatabaseConfig() {
        printSectionHeader("Database Details");
        final DBControlFactory factory = (DBControlFactory) SpringContext.getComponent("dbControlFactory");
        // Connection details come from the control the factory currently reports, and the same
        // control is asked again below for the schema version.
        final DatabaseConfig dbConfig = factory.getCurrentControl().getInfo().getConnectionInfo();

        printField("Database Type         : ", dbConfig.getType().getDisplayName());
        printField("Database Driver       : ", dbConfig.getType().getDriver());
        printField("Database URL          : ", dbConfig.getJdbcURL());
        // The current version is narrowed to an int and printed as a plain decimal string.
        printField("Database Version      : ", Integer.toString(factory.getCurrentControl().getInfo().currentVersion().intValue()));

        // The connection pool settings are read as raw strings from the Hibernate configuration
        // properties. An absent property would print as "null".
        printField("Database Connection Pool partitions count:      ", HibernateUtil.getCfg().getProperty("bonecp.partitionCount"));
        printField("Database Connection Pool (min per partition):   ", HibernateUtil.getCfg().getProperty("bonecp.minConnectionsPerPartition"));
        printField("Database Connection Pool (max per partition):   ", HibernateUtil.getCfg().getProperty("bonecp.maxConnectionsPerPartition"));
    }

    /**
     * Adds installation status
     */
    private void addModzInfo() {
        printSectionHeader("Installation State");

        // A new detector object is created on every report, so each call checks the installation
        // again.
        final ModzDetectorCache modz = new ModzDetectorCache();
        try {
            final Modifications mods = modz.getModifications();
            // Each list prints either "None" on its label line, or the label followed by one "* "
            // line per entry, using the entry's toString.
            if (mods.modifiedFiles.isEmpty())
                printField("Modified Files:     ", "None");
            else {
                println("Modified Files:     ");
                for (Object mod : mods.modifiedFiles) {
                    println("* " + mod.toString());
                }
            }
            if (mods.removedFiles.isEmpty()) {
                printField("Removed Files:     ", "None");
            } else {
                println("Removed Files:     ");
                for (Object mod : mods.removedFiles) {
                    println("* " + mod.toString());
                }
            }
        } catch (ModzRegistryException e) {
            printField("Problem checking hash registry ", e.getMessage());
            Logs.APP_LOG.warn("Problems checking hash registry", e);
        }
    }

    /**
     * Adds server threads config info
     */
    private void addServerThreadConfig() {
        // Each index thread setting is printed only when its element and its max or min child are
        // set. Max comes before min, and both share the same label, for example "Initial Index
        // Threads: 4 (max)".
        if (config.isSetResources()) {
            final ResourcesType resourcesType = config.getResources();
            if (resourcesType.isSetInitialIndexThreads()) {
                if (resourcesType.getInitialIndexThreads().isSetMax())
                    printField("Initial Index Threads: ", resourcesType.getInitialIndexThreads().getMax() + " (max)");
                if (resourcesType.getInitialIndexThreads().isSetMin())
                    printField("Initial Index Threads: ", resourcesType.getInitialIndexThreads().getMin() + " (min)");
            }

            if (resourcesType.isSetIncrementalIndexThreads()) {
                if (resourcesType.getIncrementalIndexThreads().isSetMax())
                    printField("Incremental Index Threads: ", resourcesType.getIncrementalIndexThreads().getMax() + " (max)");
                if (resourcesType.getIncrementalIndexThreads().isSetMin())
                    printField("Incremental Index Threads: ", resourcesType.getIncrementalIndexThreads().getMin() + " (min)");
            }
        }
    }

    /**
     * Adds embedded web server setup
     */
    private void addWebServerSetup() {
        printSectionHeader("Webserver Setup");

        // Every child below is optional and guarded by its own isSet check, so an element that is
        // not set simply leaves its line out.
        final WebServerType webServer = config.getWebServer();

        if (webServer.isSetSiteUrl())
            printField("Site Url      : ", webServer.getSiteUrl());
        if (webServer.isSetContext())
            printField("Web Context   :", webServer.getContext());

        // Plain HTTP settings: the bind address is always printed when the block exists, and
        // context and proxy host, port and scheme only when present.
        if (webServer.isSetHttp()) {
            printField("Http Bind       :", webServer.getHttp().getBind());
            if (webServer.getHttp().isSetContext())
                printField("Http Context      :", webServer.getHttp().getContext());
            if (webServer.getHttp().isSetProxyHost())
                printField("Site Proxy Host    :", webServer.getHttp().getProxyHost());
            if (webServer.getHttp().isSetProxyPort())
                printField("Site Proxy Port  : ", webServer.getHttp().getProxyPort());
            if (webServer.getHttp().isSetProxyScheme())
                printField("Site Proxy Scheme: ", webServer.getHttp().getProxyScheme());
        }

        // SSL settings mirror the HTTP block, but the proxy values are nested under an optional
        // proxy-info element.
        if (webServer.isSetSsl()) {
            printField("Https Bind      :", webServer.getSsl().getBind());
            if (webServer.isSetContext())
                printField("Https Context      :", webServer.getContext());
            if (webServer.getSsl().isSetProxyInfo()) {
                if (webServer.getSsl().getProxyInfo().isSetProxyHost())
                    printField("Https Site Proxy Host    :", webServer.getSsl().getProxyInfo().getProxyHost());
                if (webServer.getSsl().getProxyInfo().isSetProxyPort())
                    printField("Https Site Proxy Port  : ", webServer.getSsl().getProxyInfo().getProxyPort());
                if (webServer.getSsl().getProxyInfo().isSetProxyScheme())
                    printField("Https Site Proxy Scheme: ", webServer.getSsl().getProxyInfo().getProxyScheme());
            }
        }

        // The AJP13 connector is reported by its bind value alone.
        if (webServer.isSetAjp13())
            printField("Ajp13 Bind   : ", webServer.getAjp13().getBind());

    }

    /**
     * Writes p4 client info
     */
    private void addP4ClientInfo() {
        // Both checks are needed, since the location is optional even when the p4 element exists.
        if (config.isSetP4Config() && config.getP4Config().isSetP4Location())
            printField("P4 Client Location : ", config.getP4Config().getP4Location());
    }


    /**
     * Writes svn library info
     */
    private void addSvnLibraryInfo() {
        // The jar and native library settings are each printed only when set, under an existing
        // svn element.
        if (config.isSetSvnConfig()) {
            if (config.getSvnConfig().isSetJar())
                printField("Subversion Client Jar :", config.getSvnConfig().getJar()); //jar
            if (config.getSvnConfig().isSetJnilib())
                printField("Subversion Client Libraries : ", config.getSvnConfig().getJnilib());
        }
    }

    private void addDebugState() {
        // Shows whether the application log had debug enabled at the moment the report was built.
        printField("Debug Enabled   : ", Logs.APP_LOG.isDebugEnabled());
    }

    private void addFileDescriptorInfo() {
        // Either descriptor count may be null, for example where the platform does not expose it.
        // In that case the line reads "unavailable" instead of a number.
        SystemResourceMonitor systemResourceMonitor = SpringContext.getComponent(SystemResourceMonitor.class, "SystemResourceMonitor");

        Long maxFileDescriptors = systemResourceMonitor.getMaxFileDescriptorCount();

        printField("Max file descriptors  : ", maxFileDescriptors == null ? "unavailable" : maxFileDescriptors.toString());

        Long openFileDescriptors = systemResourceMonitor.getOpenFileDescriptorCount();

        printField("Open file descriptors : ", openFileDescriptors == null ? "unavailable" : openFileDescriptors.toString());
    }

    /**
     * Adds memory details
     */
    private void addMemoryInfo() {
        // totalMemory is the heap the JVM currently holds, and freeMemory is the unused part of
        // it. Both are read once so that the usage figure below is computed from the same pair.
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();

        printField("Total Memory    : ", LargeNumberFormatter.formatValue(new DecimalFormat("###"), totalMemory));
        printField("Free Memory     : ", LargeNumberFormatter.formatValue(new DecimalFormat("###"), freeMemory));

        // Guards the division below; 0/0 in float would give NaN, so a zero total is reported as
        // 100%.
        if (totalMemory == 0L) {
            printField("Memory Usage    : ", "100%");
        } else {
            // The % pattern multiplies by 100 and rounds to a whole number. For example, total 512
            // and free 128 give 384/512 = 0.75, printed as "75%".
            DecimalFormat pcf = new DecimalFormat("###%");
            printField("Memory Usage    : ", pcf.format((float) (totalMemory - freeMemory) / totalMemory));
        }
    }

    /**
     * Displays JVM input args
     */
    private void addInputArgs() {
        // The arguments passed to the JVM itself, not the program's own arguments, are joined with
        // single spaces. "unknown" is printed when no bean is returned.
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        if (runtimeMXBean != null) {
            printField("JVM input args  : ", String.join(" ", runtimeMXBean.getInputArguments()));
        } else {
            printField("JVM input args  : ", "unknown");
        }

    }

    /**
     * Shows details about environment
     */
    private void addEnvironment() {
        // Paths are printed in absolute form, so relative settings are resolved against the
        // working directory.
        printField("FISHEYE_HOME    : ", AppConfig.getAppHome().getAbsolutePath());
        printField("FISHEYE_INST    : ", AppConfig.getInstanceDir().getAbsolutePath());
        printField("Java Version    : ", System.getProperty("java.version"));
        printField("Java Vendor     : ", System.getProperty("java.vendor"));
        // The "JVM Version" and "JVM Vendor" lines show the VM specification properties, while
        // "JVM Impl" shows the implementation version.
        printField("JVM Version     : ", System.getProperty("java.vm.specification.version"));
        printField("JVM Vendor      : ", System.getProperty("java.vm.specification.vendor"));
        printField("JVM Impl        : ", System.getProperty("java.vm.version"));
        printField("Java Runtime    : ", System.getProperty("java.runtime.name"));
        printField("Operating System: ", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        printField("OS Architecture : ", System.getProperty("os.arch"));
        printField("User Timezone   : ", System.getProperty("user.timezone"));
    }

    /**
     * Displays fisheye version info
     *
     * @return the version info
     */
    private FisheyeVersionInfo addVersionInfo() {
        // The two product checks are independent, so either line, both or neither may appear.
        if (AppConfig.isFishEye()) {
            printField("FishEye ", feInfo.getReleaseNum() + " " + feInfo.getBuildNumber());
        }
        if (AppConfig.isCrucible()) {
            final CrucibleVersionInfo cruInfo = new CrucibleVersionInfo();
            printField("Crucible ", cruInfo.getReleaseNum() + " " + feInfo.getBuildNumber());
        }

        //extra stuff and warnings
        if (feInfo.getLicense() != null && feInfo.getLicense().isJspSourceEdition()) {
            println(" JSP source edition");
        }
        if (feInfo.getLicense() == null) {
            println(" No license configured");
        }
        return feInfo;
    }

}
