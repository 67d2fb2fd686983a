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
    /**
     * Both fields are volatile so other threads see a new engine or state without locking. stop()
     * is the only synchronized member.
     */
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

    /** The running engine, for serving the repository. */
    public RepositoryEngine acquireEngine() throws StateException {
        // The field is read once so the check and the return use the same engine, even if stop()
        // clears it meanwhile.
        RepositoryEngine e = engine;
        // Both an engine and AVAILABLE are needed. An engine set before its state reads as
        // unavailable.
        if (e == null || state != RepositoryState.AVAILABLE) {
            // For example "repository core is UNKNOWN".
            throw new StateException("repository " + getName() + " is " + state);
        }
        return e;
    }

    /** Applies the function to the running engine. */
    public <T> T withEngine(Function<RepositoryEngine, T> function) throws StateException {
        // The function runs only after acquireEngine succeeds, so it always gets a running,
        // non-null engine.
        return function.apply(acquireEngine());
    }

    /** The repository is not in a state to serve. */
    public static class StateException extends Exception {
        public StateException(String message) {
            super(message);
        }
    }

    /** The repository's cache, or null while it does not run. */
    public RevisionCache getRevisionCache() {
        // Null when there is no engine or the engine does not implement RevisionCacheSource,
        // because instanceof is false for null.
        return engine instanceof RevisionCacheSource ? ((RevisionCacheSource) engine).getCache() : null;
    }

    public String getStateDescription() {
        // The fixed English locale keeps lowercasing the same under any default locale. Under
        // Turkish, for example, "I" would not become "i".
        return state.toString().toLowerCase(java.util.Locale.ENGLISH);
    }

    public RepositoryStatus getStatus() {
        return cfg.getStatus();
    }

    public boolean isRunning() {
        return engine != null && state == RepositoryState.AVAILABLE;
    }

    /** An engine that serves a revision cache. */
    public interface RevisionCacheSource {
        RevisionCache getCache();
    }

    /** Engines start within runRepository, so a handle is never seen starting. */
    public boolean isStarting() {
        return false;
    }

    public boolean isStopped() {
        return engine == null;
    }

    /** Stops the engine, which closes the repository's cache. */
    public synchronized void stop() {
        if (engine != null) {
            engine.stop();
            // The engine and state are reset only after engine.stop() returns. If it throws, both
            // stay as they were.
            engine = null;
            state = RepositoryState.UNKNOWN;
        }
    }

    /** Stops the engine; true when it is stopped (engines stop before stop() returns). */
    public boolean tryStop(long timeoutMs) {
        stop();
        return isStopped();
    }
}
