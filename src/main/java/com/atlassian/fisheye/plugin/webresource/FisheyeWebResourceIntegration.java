/*
 * Supplies the web-resource framework with host services: the plugin accessor and event manager, a
 * per-thread request cache, base URLs, cache-busting counters, locale and i18n lookups, a
 * temporary directory and a CDN strategy. Base URLs are read from two static thread-locals that
 * setContextPath fills from the current request. Until setContextPath has run on a thread,
 * getBaseUrl falls back to the configured site URL. getSystemCounter and getSuperBatchVersion both
 * read the same batching-state counter, so they change together.
 */
package com.atlassian.fisheye.plugin.webresource;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceBatchingStateCounter;
import com.atlassian.plugin.webresource.WebResourceIntegration;
import com.atlassian.plugin.webresource.cdn.CDNStrategy;
import com.atlassian.sal.api.message.I18nResolver;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.web.ServletUtils;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component ("webResourceIntegration")
@AvailableToPlugins (WebResourceIntegration.class)
public class FisheyeWebResourceIntegration implements WebResourceIntegration {

    private final PluginAccessor pluginAccessor;
    private final PluginEventManager pluginEventManager;
    private final WebResourceBatchingStateCounter webResourceBatchingStateCounter;
	// Holds one map per thread, created on demand by getRequestCache; the raw Map type leaves key
	// and value types to the callers.
	private ThreadLocal<Map> requestCache = new ThreadLocal<Map>();
	private I18nResolver i18nResolver;
	
	// Static, so the values setContextPath stores are visible to every instance running on the
	// same thread; this one keeps the request's context path, the next one the absolute base URL.
	private static ThreadLocal<String> contextPathThreadLocal = new ThreadLocal<String>();
	private static ThreadLocal<String> absoluteBaseUrlThreadLocal = new ThreadLocal<String>();


    @Autowired
    public FisheyeWebResourceIntegration(
            PluginAccessor pluginAccessor,
            PluginEventManager pluginEventManager,
            WebResourceBatchingStateCounter webResourceBatchingStateCounter,
            I18nResolver i18nResolver
    ) {
        this.pluginAccessor = pluginAccessor;
        this.pluginEventManager = pluginEventManager;
        this.webResourceBatchingStateCounter = webResourceBatchingStateCounter;
        this.i18nResolver = i18nResolver;
    }

    public PluginAccessor getPluginAccessor() {
        return pluginAccessor;
    }

    public PluginEventManager getPluginEventManager() {
        return pluginEventManager;
    }

    // On a thread's first call this creates an empty HashMap and stores it, so every later call on
    // that thread returns that same map.
    public Map getRequestCache() {
        Map map = requestCache.get();
        if (map == null) {
            map = new HashMap();
            requestCache.set(map);
        }
        return map;
    }

    // The batching-state counter as a decimal string, for example 42 becomes "42";
    // getSuperBatchVersion returns the identical value.
    public String getSystemCounter() {
        return Long.toString(webResourceBatchingStateCounter.getBatchingStateCounter());
    }

    public String getSystemBuildNumber() {
        return "20180321104931";
    }

    public String getHostApplicationVersion() {
        return "4.5.3";
    }

    // Must run on the request thread before getBaseUrl for the URLs to reflect that request; it
    // records the context path and the absolute base built by ServletUtils.getBaseUrl.
    public static void setContextPath(HttpServletRequest request) {
    	contextPathThreadLocal.set(request.getContextPath());
    	absoluteBaseUrlThreadLocal.set(ServletUtils.getBaseUrl(request));
    }
    
	public String getBaseUrl() {
		return getBaseUrl(UrlMode.AUTO);
	}

	// RELATIVE and AUTO both return the stored context path, and ABSOLUTE returns the absolute
	// base; each falls back to the site URL when nothing was stored on this thread. The
	// AssertionError is reached only by a UrlMode constant that the switch does not list.
	public String getBaseUrl(UrlMode urlMode) {
		switch (urlMode)
		    {
		      case RELATIVE:
		      case AUTO:
		        return useSiteUrlWhenNull(contextPathThreadLocal.get());
		      case ABSOLUTE:
		        return useSiteUrlWhenNull(absoluteBaseUrlThreadLocal.get());
		    }
		    throw new AssertionError("Unsupported URLMode: " + urlMode);
	}

	public String getSuperBatchVersion() {
		return Long.toString(webResourceBatchingStateCounter.getBatchingStateCounter());
	}
	
	// The language code of the JVM default locale, for example "en" when the default is Locale.US.
	public String getStaticResourceLocale() {
		return getLocale().getLanguage();
	}

	public String getI18nStateHash() {
		return null;
	}

	public File getTemporaryDirectory() {
		 return new File(AppConfig.getTempDir(), "webresources");
	}

	// A new strategy object is built on every call; it reports no CDN support and returns relative
	// URLs unchanged.
	public CDNStrategy getCDNStrategy() {
        return new CDNStrategy() {
            public boolean supportsCdn() {
                return false;
            }

            public String transformRelativeUrl(String url) {
                return url;
            }
        };
    }

    public Locale getLocale()
    {
        return Locale.getDefault();
    }

    public Iterable<Locale> getSupportedLocales()
    {
        return ImmutableList.of(Locale.ENGLISH);
    }

    public String getI18nRawText(Locale locale, String key) {
    	return i18nResolver.getRawText(key);
    }

    public String getI18nText(Locale locale, String key) {
    	return i18nResolver.getText(locale, key);
    }
    
    public Set<String> allowedCondition1Keys() {
        return Collections.emptySet();
    }

    public Set<String> allowedTransform1Keys() {
        return Collections.emptySet();
    }
    
    public boolean forbidCondition1AndTransformer1() {
        return false;
    }
    
    // A null value means setContextPath has not run on this thread, so the configured site URL is
    // used; an empty string is returned as it is.
    private static String useSiteUrlWhenNull(String baseUrl) {
        if (baseUrl == null) {
            baseUrl = AppConfig.getsConfig().getSiteURL();
        }
        return baseUrl;
    }

}
