/*
 * Backs up and restores the cache directories, both the per-repository caches under var/cache and
 * the instance-wide cache directory, as a backup item named "cache". During backup, SaverImpl
 * first stops every repository and closes the cross-repository Lucene index so files do not change
 * while they are zipped, then copies both cache trees. A finally block then reopens the index and
 * restarts only the repositories that were running or starting beforehand. The restorer deletes
 * each repository cache found in the archive before extracting it, then extracts the global cache,
 * leaving several index directories out.
 */
package com.atlassian.crucible.migration.item;

import com.atlassian.crucible.migration.BackupException;
import com.atlassian.crucible.migration.ProgressMonitor;
import com.atlassian.crucible.migration.Restorer;
import com.atlassian.crucible.migration.Saver;
import com.atlassian.crucible.migration.SaverFactory;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.ExcludeSubdirPathAcceptor;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.FileUtils;
import com.google.common.collect.ImmutableSet;

import de.schlichtherle.util.zip.ZipFile;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public class FishEyeCacheBackup extends FileBackupItem {
    private static final String REP_CACHE_DIR = "var/cache";
    private static final String CACHE_DIR = "cache";

    /**
     * The wait for repositories to stop is this base plus TIMEOUT_INCREMENT_MS per running or
     * starting repository, e.g. three active repositories give 20000 + 3 × 50 = 20150 ms, shared
     * by all of them.
     */
    private static final long BASE_TIMEOUT_MS = 20000L; //Wait at least 20s for the repositories to stop.
    private static final long TIMEOUT_INCREMENT_MS = 50L; //50ms more for each running repository.

    // Entries of each repository cache that are left out of the backup.
    private static final Collection<String> EXCLUDED_IN_REP_CACHE = Arrays.asList("clone", "idx0");

    /**
     * Created through SaverFactory with a repository manager and the cross-repository index; one
     * backup call covers both cache trees.
     */
    public static class SaverImpl extends FileSaver {

        private RepositoryManager repositoryManager;
        private CrossRepLuceneIndex crossRepLuceneIndex;

        @Autowired
        public SaverImpl(RepositoryManager repositoryManager, CrossRepLuceneIndex crossRepLuceneIndex) {
            this.repositoryManager = repositoryManager;
            this.crossRepLuceneIndex = crossRepLuceneIndex;
        }

        @Override
        public void backup(ZipOutputStream zos, ProgressMonitor monitor, Map<String, String> properties) throws IOException {
            // Filled by stopRepositories and read by restartRepositories, so repositories that
            // were already stopped before the backup stay stopped afterwards.
            final Set<RepositoryHandle> handlesToRestart = new HashSet<RepositoryHandle>();

            try {
                stopRepositories(monitor, handlesToRestart);
                closeIndexes(monitor);

                backupRepositoriesCaches(zos, monitor);
                backupGlobalCaches(zos, monitor);
            } finally {
                // Runs even when copying throws, so a failed backup still brings the index and
                // repositories back; the index is reopened before the repositories are restarted.
                reopenIndexes(monitor);
                restartRepositories(monitor, handlesToRestart);
            }
        }

        private void backupRepositoriesCaches(ZipOutputStream zos, ProgressMonitor monitor) throws IOException {
            // Zip entries are named relative to the instance directory, e.g.
            // var/cache/<repo>/<entry>, while the files are read from the same path under
            // AppConfig.getInstanceDir().
            final File repCacheDirInZip = new File(REP_CACHE_DIR);
            final File[] repCacheFiles = new File(AppConfig.getInstanceDir(), REP_CACHE_DIR).listFiles();
            // listFiles returns null when the directory does not exist or cannot be read, in which
            // case no repository cache is backed up.
            if (repCacheFiles != null) {
                for (File repCache : repCacheFiles) {
                    if (repCache.isDirectory()) {
                        final File repSpecificCacheDirInZip = new File(repCacheDirInZip, repCache.getName());
                        for (File file : repCache.listFiles()) {
                            // Only entries named "clone" or "idx0" directly inside a repository's
                            // cache directory are skipped by this check.
                            if (!EXCLUDED_IN_REP_CACHE.contains(file.getName())) {
                                addPath(new File(repSpecificCacheDirInZip, file.getName()),
                                        file, zos, monitor);
                            }
                        }
                    } else {
                        // Plain files directly in the cache directory are added as they are.
                        addPath(new File(repCacheDirInZip, repCache.getName()),
                                repCache, zos, monitor);
                    }
                }
            }
        }

        private void backupGlobalCaches(ZipOutputStream zos, ProgressMonitor monitor) throws IOException {
            final File instanceCacheDir = new File(AppConfig.getInstanceDir(), CACHE_DIR);
            // Indexes left out of the backup
            final File cruReviewIndex = new File(instanceCacheDir, "cruidx");
            final File quickNavIndex = new File(instanceCacheDir, "globalfe/idx1");
            final File pipelineIndex = new File(instanceCacheDir, "pipeline");
            // The predicate passed to addPath rejects any file equal to one of these three paths,
            // comparing File objects by their path.
            final Set<File> excludedDirs = new ImmutableSet.Builder<File>()
                    .add(cruReviewIndex)
                    .add(quickNavIndex)
                    .add(pipelineIndex)
                    .build();

            addPath(new File(CACHE_DIR), instanceCacheDir, zos, monitor, f -> !excludedDirs.contains(f));
        }

        private void restartRepositories(ProgressMonitor monitor, Set<RepositoryHandle> handlesToRestart) {

            // Only handles recorded by stopRepositories are visited; a recorded handle that is not
            // in the stopped state is not restarted and produces a warning instead.
            for (RepositoryHandle handle : handlesToRestart) {
                final String repoName = handle.getName();
                if (handle.isStopped()) {
                    try {
                        // Each failure type is caught per repository, so one repository failing to
                        // start does not stop the rest from being restarted.
                        repositoryManager.runRepository(repoName);
                        monitor.update(new Message("Restarted repository " + repoName));
                    } catch (RepositoryHandle.StateException se) {
                        logRestartError(repoName, monitor, "The repository is not currently stopped", se);
                    } catch (ConfigException ce) {
                        logRestartError(repoName, monitor, "The repository is not enabled in the configuration", ce);
                    } catch (DbException de) {
                        logRestartError(repoName, monitor, "Problem creating the repository engine from its configuration", de);
                    } catch (IOException ioe) {
                        logRestartError(repoName, monitor, "Error accessing the repository's cache", ioe);
                    } catch (LicensePolicyException lpe) {
                        logRestartError(repoName, monitor, "Licensing issue", lpe);
                    }
                } else {
                    final String message = "Repository is not stopped - in state: " + handle.getStateDescription();
                    logRestartError(repoName, monitor, message, null);
                }
            }
        }

        private void closeIndexes(ProgressMonitor monitor) {
            // A failure to close only logs a warning and the backup continues, so the copied index
            // files may be inconsistent.
            try {
                // Try to close the Lucene indexes
                crossRepLuceneIndex.close();
            } catch (DbException e) {
                String message = "Unable to stop the FishEye cross-repository index. " +
                        "Caches included in this backup may be inconsistent.";
                Logs.APP_LOG.warn(message, e);
                monitor.update(Message.newWarning(message));
            }
        }

        private void reopenIndexes(ProgressMonitor monitor) {
            try {
                // As with closing, a failure here only warns and does not make the backup throw.
                crossRepLuceneIndex.open();
            } catch (DbException e) {
                String message = "Unable to restart cross-repository index. Please shutdown and restart FishEye.";
                Logs.APP_LOG.warn(message, e);
                monitor.update(Message.newWarning(message));
            }
        }

        private void stopRepositories(ProgressMonitor monitor, Set<RepositoryHandle> handlesToRestart) {
            // Stop all repositories before copying the caches.
            long timeout = BASE_TIMEOUT_MS;
            // Every handle is asked to stop, but only running or starting ones are recorded for
            // restart and extend the timeout.
            final List<RepositoryHandle> repositoryHandles = repositoryManager.getHandles();
            // Force all the repositories to stop
            for (RepositoryHandle handle : repositoryHandles) {
                if (handle.isRunning() || handle.isStarting()) {
                    handlesToRestart.add(handle);
                    timeout += TIMEOUT_INCREMENT_MS; //Add to the timeout a little for each repository that is running
                }
                monitor.update(new Message("Shutting down repository " + handle.getName() + " ..."));
                handle.stop();
            }
            // A single deadline covers all repositories, so time spent waiting on one reduces what
            // is left for the next.
            long end = System.currentTimeMillis() + timeout;
            // Now wait for them to stop
            for (RepositoryHandle handle : repositoryHandles) {
                if (!handle.isStopped()) {
                    long timeLeft = end - System.currentTimeMillis();
                    // With no time left, tryStop is skipped and the warning is issued at once; a
                    // handle that stops in time produces no message.
                    if (timeLeft <= 0 || !handle.tryStop(timeLeft)) {
                        // The backup goes on, but the user is warned that the caches may be inconsistent
                        monitor.update(Message.newWarning("Unable to stop FishEye repository " + handle.getName() + ". " +
                                "Caches included in this backup may not be consistent. " +
                                "If the problem persists, try stopping the repositories manually, before backup."));
                    }
                }
            }
        }

        private void logRestartError(String repoName, ProgressMonitor monitor, String message, Exception e) {
            String errorMessage = "Unable to restart repository " + repoName + " : " + message;
            // A null exception, as for a repository not in the stopped state, skips the log entry
            // and the exception text; the warning still reaches the monitor.
            if (e != null) {
                errorMessage += " : " + e.getMessage();
                Logs.APP_LOG.warn(errorMessage, e);
            }
            monitor.update(Message.newWarning(errorMessage));
        }
    }

    @Override
    public String getName() {
        return "cache";
    }

    @Override
    public String getDescription() {
        return "repository and application caches";
    }

    @Override
    public boolean isMandatory() {
        return false;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public Saver getSaver(AutowireCapableBeanFactory beanFactory) {
        return SaverFactory.create(beanFactory, SaverImpl.class, this);
    }

    @Override
    public boolean isCrucible() {
        return true;
    }

    @Override
    public boolean isFishEye() {
        return true;
    }

    @Override
    public Restorer getRestorer(final ZipFile zip, final ProgressMonitor monitor, Map<String, String> properties) throws BackupException {
        return new Restorer() {
            @Override
            public void restore() throws IOException {
                // Replace any existing cache of each repository in the backup
                for (String repo : list(REP_CACHE_DIR, zip)) {
                    File repoDir = new File(AppConfig.getInstanceDir(), REP_CACHE_DIR + "/" + repo);
                    // An existing cache for the same repository is deleted first, and the restore
                    // stops with an IOException if the delete fails, so extraction never goes on
                    // top of the old files.
                    if (repoDir.exists()) {
                        monitor.update(Message.newWarning("Replacing existing cache for " + repo + "..."));
                        if (!FileUtils.deleteTree(repoDir)) {
                            throw new IOException("Error replacing existing cache for repository " + repo
                                    + ". Cache restore aborted.");
                        }
                    }
                    monitor.update(new Message("Restoring cache for repository " + repo + "..."));
                    // The excluded "idx0" subdirectory matches one of the entries the backup
                    // skips; its path starts with the item name from getName(), so renaming the
                    // item changes what is excluded.
                    extractPath(REP_CACHE_DIR + "/" + repo, AppConfig.getInstanceDir(), zip, monitor, new ExcludeSubdirPathAcceptor(
                            getName() + "/" + REP_CACHE_DIR + "/" + repo + "/idx0"));
                }
                // Global cache extraction leaves out the plugins/osgi-cache directory and the two
                // index paths, even if an archive contains them.
                extractPath(CACHE_DIR, AppConfig.getInstanceDir(), zip, monitor, new ExcludeSubdirPathAcceptor(
                        getName() + "/" + CACHE_DIR + "/plugins/osgi-cache/",
                        getName() + "/" + CACHE_DIR + "/globalfe/idx1",
                        getName() + "/" + CACHE_DIR + "/cruidx/"
                ));
            }
        };
    }
}
