/*
 * Builds and owns one embedded Jetty server for the web application. The constructor reads the web
 * server config, sizes the thread pool, adds an in-process connector plus optional HTTP, HTTPS and
 * AJP13 connectors, and wires the handler chain and web app context. It then extracts pre-compiled
 * JSP classes into the app's temp directory. Nothing serves requests until start() is called, and
 * stop() logs failures instead of throwing. flushContentAndJsps empties the temp directory and
 * re-extracts into the same "jsp" subdirectory used at construction.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fisheye.web.NetworkLocation;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.Ajp13ServerType;
import com.evbevex.fisheye.config1.HttpServerType;
import com.evbevex.fisheye.config1.SslServerType;
import com.evbevex.fisheye.config1.WebServerType;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.ZipHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.web.admin.util.SSLUtils;
import com.evbevex.fisheye.web.jetty.FishEyeWebApplicationContext;
import com.evbevex.fisheye.web.jetty.ProxyInfo;
import com.evbevex.fisheye.web.jetty.ProxyPassingSelectChannelConnector;
import com.evbevex.fisheye.web.jetty.ProxyPassingSslSocketConnector;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.management.MBeanServer;

import org.eclipse.jetty.ajp.Ajp13SocketConnector;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class WebServer {
    private final Server mServer;
    /**
     * One "bind (protocol)" entry per network connector, in the order they were added. The local
     * connector adds none.
     */
    private final List<String> desc = new ArrayList<String>();
    private final FishEyeWebApplicationContext webapp;
    /**
     * An in-process connector with no network socket. It is registered before any network
     * listener.
     */
    private final LocalConnector jspConnector = new LocalConnector();
    private File webAppLocation;
    private File instanceDir;
    private boolean instanceSameAsHome;
    private File tempDir;

    public WebServer() throws Exception {
        this(AppConfig.getsConfig(),
                AppConfig.getWebAppLocation(),
                AppConfig.getInstanceDir(),
                AppConfig.getTempDir()
        );

    }

    /**
     * The fields are assigned first because the private getters called later in the constructor
     * read them.
     */
    protected WebServer(RootConfig rootConfig, File webAppLocation, File instanceDir, File tempDir) throws Exception {
        this.webAppLocation = webAppLocation;
        this.instanceDir = instanceDir;
        // When the web app location and instance dir are the same file, no secondary content dir
        // is configured below.
        this.instanceSameAsHome = IOHelper.isSameFile(webAppLocation, instanceDir);
        this.tempDir = tempDir;

        WebServerType wsConfig = rootConfig.getConfig().getWebServer();

        // The root context is used unless the config sets a context.
        String webcontext = "/";


        mServer = new Server();

        final QueuedThreadPool threadPool = new QueuedThreadPool();

        threadPool.setMaxThreads(wsConfig.getMaxThreads().intValue());
        threadPool.setMinThreads(wsConfig.getMinThreads().intValue());

        mServer.setThreadPool(threadPool);

        if (wsConfig.isSetContext()) {
            webcontext = cleanWebContext(wsConfig.getContext());
        }

        // With JMX enabled, Jetty components are registered with the platform MBean server, and
        // addHTTPListener also turns on connector statistics.
        if (FishEyeSysProps.jettyJmxEnabled) {
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            MBeanContainer mBeanContainer
                    = new MBeanContainer(mBeanServer);
            mServer.getContainer().addEventListener(mBeanContainer);

            mBeanContainer.start();
        }

        mServer.addConnector(jspConnector);

        if (wsConfig.isSetHttp()) {
            addHTTPListener(wsConfig.getHttp());
        }

        if (wsConfig.isSetSsl()) {
            addSSLListener(wsConfig.getSsl());
        }

        if (wsConfig.isSetAjp13()) {
            addAJP13Listener(wsConfig.getAjp13());
        }

        final HandlerCollection handlers = new HandlerCollection();
        final ContextHandlerCollection contexts = new ContextHandlerCollection();
        final RequestLogHandler requestLogHandler = new RequestLogHandler();

        // handles requests that no context matched
        DefaultHandler defaultHandler = new DefaultHandler();
        defaultHandler.setServeIcon(false);

        // A HandlerCollection passes every request to each handler in order. The contexts handle
        // app requests, DefaultHandler answers unmatched ones without serving a favicon, and the
        // request log handler sees all of them.
        handlers.setHandlers(new Handler[]{contexts, defaultHandler, requestLogHandler});
        mServer.setHandler(handlers);

        webapp = new FishEyeWebApplicationContext(contexts, getWebAppLocation().getPath(), webcontext);
        webapp.setCompactPath(true);

        // System properties are copied first, so the two explicit puts below win over any system
        // property with the same name.
        copyJettySystemProperties(webapp.getInitParams());

        webapp.getInitParams().put("org.eclipse.jetty.servlet.Default.gzip", "true");
        webapp.getInitParams().put("org.eclipse.jetty.servlet.Default.dirAllowed", "false");

        // Integer.getInteger returns the 3,000,000-byte default when the property is missing or
        // not an integer.
        webapp.setMaxFormContentSize(Integer.getInteger("org.eclipse.jetty.server.Request.maxFormContentSize", 3*1000*1000));


        if (!isInstanceSameAsHome()) {
            // An empty property is treated as unset.
            String contentOverride = Strings.emptyToNull(System.getProperty("fecru.content.dir.override"));
            final File source;
            if (contentOverride != null) {
                source = new File(contentOverride).getCanonicalFile();
                Logs.APP_LOG.info("Using overridden content path");
            } else {
                File inst = getInstanceDir().getCanonicalFile();
                source = new File(inst, "content").getCanonicalFile();
            }
            Logs.APP_LOG.info("Adding secondary content dir of " + source);

            webapp.setCustomContentDir(source);
        }

        // get the web application's tmp directory correct
        File tmpDir = new File(getTmpDir(), "web");
        // The result of mkdirs is ignored, so an existing directory is fine.
        tmpDir.mkdirs(); // make sure it's there

        // extract the pre-compiled jsp classes into the tmp directory
        extractPrecompiledClasses(getJspClassesDir(tmpDir));
        webapp.setTempDirectory(tmpDir);

        // disable caching of filter chains
        webapp.getServletHandler().setFilterChainsCached(false);
    }

    private File getTmpDir() {
        return tempDir;
    }


    private boolean isInstanceSameAsHome() {
        return instanceSameAsHome;
    }

    private File getInstanceDir() {
        return instanceDir;
    }

    private File getWebAppLocation() {
        return webAppLocation;
    }

    /**
     * The keystore is required and the truststore is optional. Both paths are resolved and their
     * passwords checked before the SSL factory is built. Any problem surfaces as an IOException
     * that names the config attribute to fix, which aborts construction.
     */
    private void addSSLListener(SslServerType ssl) throws IOException, UnknownHostException {
        String bind = ssl.getBind();
        String keyStorePath = getStorePath(ssl.getKeystore(), "keystore");
        String truststorePath = ssl.isSetTruststore() ? getStorePath(ssl.getTruststore(), "truststore") : null;
        String keystorePassword = ssl.getKeystorePassword();
        String truststorePassword = ssl.getTruststorePassword();
        checkPassword(keyStorePath, keystorePassword, "keystore");
        checkPassword(truststorePath, truststorePassword, "truststore");
        final ProxyInfo proxyInfo = new ProxyInfo(ssl.getProxyInfo());

        final SslContextFactory sslContextFactory = new SslContextFactory();
        sslContextFactory.setKeyStorePath(keyStorePath);
        sslContextFactory.setKeyStorePassword(keystorePassword);
        // The key manager password is taken to be the same as the keystore password.
        sslContextFactory.setKeyManagerPassword(keystorePassword);
        sslContextFactory.setTrustStore(truststorePath);
        if (truststorePath != null) {
            sslContextFactory.setTrustStorePassword(truststorePassword);
        }
        // Client certificates are required only when the attribute is set and true.
        sslContextFactory.setNeedClientAuth(ssl.isSetClientAuth() && ssl.getClientAuth());

        // Each cipher or protocol list is applied only when present and non-empty, so an empty
        // list keeps Jetty's defaults.
        if (ssl.isSetExcludeCipherSuites() && ssl.getExcludeCipherSuites().sizeOfCipherSuiteArray() > 0) {
            sslContextFactory.setExcludeCipherSuites(ssl.getExcludeCipherSuites().getCipherSuiteArray());
        }
        if (ssl.isSetIncludeCipherSuites() && ssl.getIncludeCipherSuites().sizeOfCipherSuiteArray() > 0) {
            sslContextFactory.setIncludeCipherSuites(ssl.getIncludeCipherSuites().getCipherSuiteArray());
        }
        if (ssl.isSetExcludeProtocols() && ssl.getExcludeProtocols().sizeOfProtocolArray() > 0) {
            sslContextFactory.setExcludeProtocols(ssl.getExcludeProtocols().getProtocolArray());
        }
        if (ssl.isSetIncludeProtocols() && ssl.getIncludeProtocols().sizeOfProtocolArray() > 0) {
            sslContextFactory.setIncludeProtocols(ssl.getIncludeProtocols().getProtocolArray());
        }

        final Connector connector = new ProxyPassingSslSocketConnector(sslContextFactory, proxyInfo);
        setupBind(connector, bind);

        setupCustomBufferHeaderSize(connector);

        mServer.addConnector(connector);
        desc.add(bind + " (https)");
    }

    private void checkPassword(String store, String password, String type) throws IOException {
        if (!SSLUtils.isCorrectKeystorePassword(store, password)) {
            throw new IOException(String.format("Password for [%s] is incorrect. Please check the '%s-password' attribute in the <ssl> element in config.xml.", store, type));
        }
    }

    /**
     * An absolute path is used as is. A relative path is tried under the instance dir, then under
     * the app home. Example: "keys.jks" missing from the instance dir resolves to
     * appHome/keys.jks, and if that is missing too, the error names that last path.
     */
    private String getStorePath(String store, String type) throws IOException {
        File file = new File(store);
        if (!file.isAbsolute()) {
            // first look in the instance dir
            file = new File(getInstanceDir(), store);
            if (!file.exists()) {
                // if doesn't exist, look in app home.
                file = new File(AppConfig.getAppHome(), store);
            }
        }

        final String path = file.getPath();
        if (!file.exists()) {
            throw new IOException(String.format("Cannot find the file [%s]. Please check the '%s' attribute in the <ssl> element in config.xml", path, type));
        }

        return path;

    }

    /**
     * Copies every system property whose name starts with "org.eclipse.jetty" into the init
     * params, logging each name and value.
     */
    private void copyJettySystemProperties(Map initParams) {
        Enumeration<?> names = System.getProperties().propertyNames();

        while (names.hasMoreElements()) {
            String prop = (String) names.nextElement();

            if (prop.startsWith("org.eclipse.jetty")) {

                String val = System.getProperty(prop);
                Logs.APP_LOG.info("using jetty system property " + prop + " " + val);
                initParams.put(prop, val);

            }

        }

    }

    /**
     * Returns quietly when the zip does not exist. The stream is closed in finally even if
     * unzipping throws, and nothing is logged when no entries were extracted.
     */
    private static void extractPrecompiledClasses(File destDir) throws IOException {
        //is there a precompiledClasses zip ?
        File zip = getJspPrecompZip();
        if (!zip.isFile())
            return;
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(zip));

            int count = ZipHelper.unzip(in, destDir, false);

            if (count != 0) {
                Logs.APP_LOG.info("Extracted " + count + " pre-compiled jsp classes to " + destDir);
            }
        } finally {
            IOHelper.close(in);
        }
    }

    private static File getJspPrecompZip() {
        return new File(AppConfig.getAppHome(), "lib/jsp_pre.zip");
    }


    /**
     * AJP connectors get only the bind setup: no proxy info and no custom header or buffer sizes.
     */
    private void addAJP13Listener(Ajp13ServerType ajp) throws UnknownHostException, IllegalArgumentException {
        Ajp13SocketConnector connector = new Ajp13SocketConnector();
        setupBind(connector, ajp.getBind());
        mServer.addConnector(connector);
        desc.add(ajp.getBind() + " (ajp13)");
    }

    /**
     * Unlike the SSL listener, ProxyInfo is built from the whole HTTP config element.
     */
    private void addHTTPListener(HttpServerType http) throws UnknownHostException, IllegalArgumentException {

        final ProxyInfo proxyInfo = new ProxyInfo(http);
        SelectChannelConnector connector = new ProxyPassingSelectChannelConnector(proxyInfo);
        setupBind(connector, http.getBind());
        setupCustomBufferHeaderSize(connector);
        if (FishEyeSysProps.jettyJmxEnabled) {
            connector.setStatsOn(true);
        }
        mServer.addConnector(connector);
        desc.add(http.getBind() + " (http)");
    }

    /**
     * Applies jetty header and buffer sizes given as system properties to the connector.
     */
    private void setupCustomBufferHeaderSize(Connector connector) {
        // Each of the three sizes is applied independently. An unparseable value logs a warning
        // and keeps Jetty's default instead of failing startup.
        String headerBufferSize = System.getProperty("jetty.http.headerbuffersize");
        if (headerBufferSize != null) {
            try {
                connector.setRequestHeaderSize(Integer.parseInt(headerBufferSize));
            } catch (NumberFormatException e) {
                Logs.APP_LOG.warn("Could not parse jetty.http.headerbuffersize: " + headerBufferSize);
            }
        }

        String responseHeaderSize = System.getProperty("jetty.http.responseHeaderSize");
        if (responseHeaderSize != null) {
            try {
                connector.setResponseHeaderSize(Integer.parseInt(responseHeaderSize));
            } catch (NumberFormatException e) {
                Logs.APP_LOG.warn("Could not parse jetty.http.responseHeaderSize: " + responseHeaderSize);
            }
        }

        String requestBufferSize = System.getProperty("jetty.http.requestbuffersize");
        if (requestBufferSize != null) {
            try {
                connector.setRequestBufferSize(Integer.parseInt(requestBufferSize));
            } catch (NumberFormatException e) {
                Logs.APP_LOG.warn("Could not parse jetty.http.requestbuffersize: " + requestBufferSize);
            }
        }
    }

    /**
     * A wildcard bind leaves the host unset, so the connector listens on all interfaces. The port
     * is set in every case.
     */
    private void setupBind(Connector connector, String bindSpec) throws UnknownHostException, IllegalArgumentException {
        NetworkLocation bind = new NetworkLocation(bindSpec);
        if (!bind.isWildcard()) {
            connector.setHost(bind.getHost());

        }
        connector.setPort(bind.getPort());
    }

    public void start() throws Exception {
        mServer.start();
    }

    /**
     * Exceptions are logged at info level and swallowed, so callers can continue their own
     * shutdown.
     */
    public void stop() {
        try {
            mServer.stop();
        } catch (Exception e) {
            Logs.APP_LOG.info("problem closing webserver", e);
        }
    }

    public void flushContentAndJsps() throws IOException {
        File tmp = webapp.getTempDirectory();
        // The temp directory's contents are cleared, then the pre-compiled JSP classes are
        // extracted again so they survive the flush.
        IOHelper.recursiveDelete(tmp, 20, false);

        extractPrecompiledClasses(getJspClassesDir(tmp));
    }

    @Nonnull
    protected File getJspClassesDir(File tmp) {
        return new File(tmp, "jsp");
    }

    private static String cleanWebContext(String ctx) {
        if (ctx.endsWith("*"))
            ctx = ctx.substring(0, ctx.length() - 1);
        if (ctx.endsWith("/"))
            ctx = ctx.substring(0, ctx.length() - 1);
        if (ctx.equals(""))
            return "/";
        if (!ctx.startsWith("/"))
            ctx = "/" + ctx;
        return ctx;
    }

    public String getDesc() {
        // Yields "" when no network listener was configured.
        return String.join(", ", desc);
    }

    public File getCustomContentDir() {
        return webapp.getCustomContentDir();
    }

    /**
     * Returns the webapp's temp directory (tempDir/web), not the tempDir field passed to the
     * constructor, which the private getTmpDir returns.
     */
    public File getTempDir() {
        return webapp.getTempDirectory();
    }

    @VisibleForTesting
    Server getServer() {
        return mServer;
    }
}
