package com.evbevex.fisheye.rep;

import com.atlassian.fisheye.plugins.scm.utils.repository.RepositoryState;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.RevisionCache;
import com.google.common.base.Function;

/**
 * A repository of config.xml as the program holds it: its configuration and, once it runs, its engine.
 */
public class RepositoryHandle {
    private final RepositoryConfig cfg;
    private volatile RepositoryEngine engine;
    private volatile RepositoryState state = RepositoryState.UNKNOWN;

    public RepositoryHandle(RepositoryConfig cfg) {
        this.cfg = cfg;
    }

    public String getName() {
        return cfg.getName();
    }

    public String getDisplayName() {
        return cfg.getDisplayName() == null ? cfg.getName() : cfg.getDisplayName();
    }

    public RepositoryConfig getCfg() {
        return cfg;
    }

    /** AVAILABLE while its engine runs, UNAVAILABLE when it could not be started, else UNKNOWN. */
    public RepositoryState getState() {
        return state;
    }

    public void setState(RepositoryState state) {
        this.state = state;
    }

    public RepositoryEngine getEngine() {
        return engine;
    }

    public void setEngine(RepositoryEngine engine) {
        this.engine = engine;
    }

    /** The repository's cache, or null while it does not run. */
    public RevisionCache getRevisionCache() {
        return engine instanceof RevisionCacheSource ? ((RevisionCacheSource) engine).getCache() : null;
    }

    /** An engine that serves a revision cache. */
    public interface RevisionCacheSource {
        RevisionCache getCache();
    }

    /** The repository is in no state for the work (its engine is not running). */
    public static class StateException extends Exception {
        public StateException(String message) {
            super(message);
        }
    }

    /**
     * Does work with the running engine.
     *
     * @throws StateException when the engine is not running
     */
    public <T> T withEngine(Function<RepositoryEngine, T> work) throws StateException {
        RepositoryEngine running = engine;
        if (running == null) {
            throw new StateException("Repository " + getName() + " is not running");
        }
        return work.apply(running);
    }

    public String getStateDescription() {
        return state.toString();
    }
}
