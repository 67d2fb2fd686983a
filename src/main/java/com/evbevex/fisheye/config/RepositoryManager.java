/*
 * Keeps a handle for each repository of config.xml, in file order and keyed by name, and drives
 * their engines. start sets up Subversion, the SSH key manager and the config factory, then one
 * cross-repository indexing context that each engine is started with. A definition with a
 * ConfigException is marked unavailable, and only enabled ones are run. runRepository starts one
 * engine and records the outcome on the handle; stop stops the engines, forgets the handles and
 * closes the indexing context, so start must come before any run.
 */
package com.evbevex.fisheye.config;

import com.atlassian.event.api.EventPublisher;
import org.springframework.beans.factory.annotation.Autowired;
import com.atlassian.fecru.security.SshKeyManagerImpl;
import com.atlassian.fecru.security.SshKeySupplierImpl;
import com.atlassian.fisheye.git.client.GitProcessFactory;
import com.atlassian.fisheye.hg.client.HgProcessFactory;
import com.atlassian.fisheye.plugins.scm.utils.repository.RepositoryState;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.license.DefaultLicenseEnforcer;
import com.evbevex.fisheye.rep.DefaultIndexingContext;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.svn.util.SvnLoader;
import com.evbevex.fisheye.util.FileSystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.evbevex.fisheye.logging.Logs.APP_LOG;

/**
 * Holds the repositories of config.xml: at start it makes each one's configuration and starts the engine of
 * each enabled one; at stop it stops them.
 */
public class RepositoryManager {
    /**
     * Insertion order follows config.xml; a later definition with the same name replaces the
     * earlier handle.
     */
    private final Map<String, RepositoryHandle> handles = new LinkedHashMap<String, RepositoryHandle>();
    /**
     * Made anew by each start and shared by all engines it starts.
     */
    private DefaultIndexingContext indexingContext;
    /**
     * Optional: stays null when no publisher is wired, and is passed to the indexing context as it
     * is.
     */
    @Autowired(required = false)
    private EventPublisher eventPublisher;

    public synchronized void start() throws IOException {
        RootConfig rootConfig = AppConfig.getsConfig();
        SvnLoader.setup(rootConfig.getConfig().getSvnConfig());
        SshKeyManagerImpl sshKeyManager = new SshKeyManagerImpl(rootConfig, new FileSystemUtils(), new SshKeySupplierImpl());
        RepositoryConfigFactory factory = new RepositoryConfigFactoryImpl(rootConfig, sshKeyManager,
                new GitProcessFactory(sshKeyManager), new HgProcessFactory(sshKeyManager));
        indexingContext = new DefaultIndexingContext(new File(AppConfig.getCacheDir(), "crossrep"), eventPublisher);
        for (RepositoryType definition : rootConfig.getConfig().getRepositoryArray()) {
            // Each repository gets its own DefaultLicenseEnforcer.
            RepositoryConfig config = factory.createRepositoryConfig(definition, new DefaultLicenseEnforcer(rootConfig));
            RepositoryHandle handle = new RepositoryHandle(config);
            // The handle is registered before any start attempt, so a repository that fails to
            // start is still listed with its state.
            handles.put(config.getName(), handle);
            if (config.getConfigException() != null) {
                handle.setState(RepositoryState.UNAVAILABLE);
                APP_LOG.error("Repository " + config.getName() + " is not started: " + config.getConfigException().getMessage());
            } else if (config.isEnabled()) {
                runRepository(handle);
            }
        }
    }

    /** Starts a repository's engine (scanning it into its cache). */
    public void runRepository(RepositoryHandle handle) {
        // The engine is set on the handle and marked available only after start returns; any
        // exception leaves the handle unavailable and is logged, not thrown, so start() goes on to
        // the next repository.
        try {
            RepositoryEngine engine = handle.getCfg().createRepositoryEngine(null, indexingContext);
            engine.start();
            handle.setEngine(engine);
            handle.setState(RepositoryState.AVAILABLE);
            APP_LOG.info("Repository " + handle.getName() + " started.");
        } catch (Exception e) {
            handle.setState(RepositoryState.UNAVAILABLE);
            APP_LOG.error("Repository " + handle.getName() + " failed to start: " + e.getMessage(), e);
        }
    }

    /** Starts the engine of a stopped repository of config.xml. */
    public void runRepository(String name) throws RepositoryHandle.StateException, ConfigException, IOException, LicensePolicyException {
        RepositoryHandle handle = getRepository(name);
        // An unknown name and a disabled repository both give ConfigException.
        if (handle == null || !handle.getCfg().isEnabled()) {
            throw new ConfigException("Repository " + name + " is not enabled in config.xml");
        }
        if (!handle.isStopped()) {
            throw new RepositoryHandle.StateException("Repository " + name + " is " + handle.getStateDescription());
        }
        // Clearing the stop request first means the earlier stop request is not still set when the
        // engine starts.
        handle.getCfg().getStatus().clearStopRequest();
        runRepository(handle);
    }

    public synchronized void stop() throws IOException {
        for (RepositoryHandle handle : handles.values()) {
            if (handle.getEngine() != null) {
                handle.getEngine().stop();
                handle.setState(RepositoryState.UNKNOWN);
            }
        }
        // Afterwards getRepository returns null for every name until start runs again.
        handles.clear();
        if (indexingContext != null) {
            indexingContext.close();
        }
    }

    public synchronized List<RepositoryHandle> getHandles() {
        // A copy in config.xml order: later starts and stops do not change a list already
        // returned.
        return Collections.unmodifiableList(new ArrayList<RepositoryHandle>(handles.values()));
    }

    /** The repository of that name, or null. */
    public synchronized RepositoryHandle getRepository(String name) {
        return handles.get(name);
    }
}
