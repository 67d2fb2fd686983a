// Stand-in for the maker's application links library: the base of a host application.
package com.atlassian.applinks.host.spi;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.plugin.PluginAccessor;

import java.net.URI;

public abstract class AbstractInternalHostApplication implements InternalHostApplication {
    protected final PluginAccessor pluginAccessor;

    protected AbstractInternalHostApplication(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public abstract ApplicationId getId();

    public abstract URI getBaseUrl();
}
