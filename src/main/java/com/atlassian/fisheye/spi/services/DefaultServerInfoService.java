/*
 * Answers server-information queries for plugins: the server time zone, the product name and
 * version, which product modes are active, and the application home and instance directory paths.
 * Most answers come straight from static AppConfig accessors. Only the two path methods use
 * rootConfig and txTemplate, by calling requirePermission before they answer.
 */
package com.atlassian.fisheye.spi.services;

import com.atlassian.crucible.spi.data.VersionInfo;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.SecurityType;

import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component ("ServerInfoService")
@AvailableToPlugins
public class DefaultServerInfoService implements ServerInfoService
{
    private final TxTemplate txTemplate;
    private final RootConfig rootConfig;


    @Autowired
    public DefaultServerInfoService(RootConfig rootConfig, TxTemplate txTemplate)
    {
        this.rootConfig = rootConfig;
        this.txTemplate = txTemplate;
    }

    public TimeZone getServerTimeZone()
    {
        return AppConfig.getsConfig().getTimezone();
    }

    // Throws NotPermittedException from requirePermission before the path is read.
    public String getAppHome() {
        requirePermission();
        return AppConfig.getAppHome().getPath();
    }

    public String getInstanceDir() {
        requirePermission();
        return AppConfig.getInstanceDir().getPath();
    }

    // The version and its date are fixed strings here and are not read from configuration.
    public VersionInfo getProductVersionInfo() {
        return new VersionInfo("4.5.3", "2018-03-21");
    }

    public boolean isFishEye() {
        return AppConfig.isFishEye();
    }

    public boolean isCrucible() {
        return AppConfig.isCrucible();
    }

    @Override
    public String getProductName() {
        return AppConfig.getProductName();
    }

    // Rejects only one case: global anonymous access is off and txTemplate's effective principal
    // equals the anonymous principal. Any logged-in principal passes, and so does every principal
    // when anonymous access is allowed. The exception goes to the caller of getAppHome or
    // getInstanceDir.
    private void requirePermission() throws NotPermittedException
    {
        SecurityType security = rootConfig.getConfig().getSecurity();
        if (!security.getAllowAnon() && Principal.Anonymous.ANON.equals(txTemplate.getEffectivePrincipal())) {
            throw new NotPermittedException(
                    "You must be logged in to access this service, " +
                            "or configure FishEye to allow anonymous access globally.");
        }
    }
}
