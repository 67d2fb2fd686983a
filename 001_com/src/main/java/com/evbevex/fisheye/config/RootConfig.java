package com.evbevex.fisheye.config;

import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.WebServerType;
import com.evbevex.fisheye.license.LicenseInfo;

import java.io.File;
import java.io.IOException;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * The loaded config.xml of this instance.
 */
public class RootConfig {
    private File configFile;
    private ConfigDocument configDocument;
    private LicenseInfo license;

    public void load(File file) throws IOException, ConfigException {
        try {
            load(ConfigDocument.Factory.parse(file));
        } catch (XmlException e) {
            throw new ConfigException("Invalid configuration file " + file + ": " + e.getMessage(), e);
        }
        configFile = file;
    }

    public void load(ConfigDocument document) throws ConfigException {
        if (document.getConfig() == null) {
            throw new ConfigException("config.xml has no <config> element");
        }
        configDocument = document;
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

    public void saveConfig() throws IOException {
        configDocument.save(configFile, new XmlOptions().setSavePrettyPrint());
    }

    public LicenseInfo getLicense() {
        return license;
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
            url = "http://" + (bind.startsWith(":") ? "localhost" + bind : bind) + (ws.getContext() == null ? "" : ws.getContext());
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
