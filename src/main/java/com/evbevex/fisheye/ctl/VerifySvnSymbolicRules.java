/*
 * Command-line check that warns where a Subversion repository's copy operations do not match its
 * configured branch or tag rules. main parses the revision range into static fields, then calls
 * the constructor, init() and verifyRepo() in that order; init() must finish first because it sets
 * the configuration fields the later steps read. verifyRepo() starts an SvnInfoRunner that fills a
 * bounded queue with log messages, and drains that queue on the calling thread until the runner's
 * sentinel arrives. Each changed path that lands on trunk or matches no trunk, branch or tag rule
 * is logged and fed to a PathAggregator, whose totals and most frequent path prefixes make up the
 * final summary.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.extras.common.LicenseException;
import com.atlassian.fecru.security.SshKeyManagerImpl;
import com.atlassian.fecru.security.SshKeySupplierImpl;
import com.atlassian.fisheye.git.client.GitProcessFactory;
import com.atlassian.fisheye.hg.client.HgProcessFactory;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RepositoryConfigFactory;
import com.evbevex.fisheye.config.RepositoryConfigFactoryImpl;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.rep.NetworkRepositorySettings;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.impl.NullLicenseEnforcer;
import com.evbevex.fisheye.svn.SvnChangePath;
import com.evbevex.fisheye.svn.SvnClientFactory;
import com.evbevex.fisheye.svn.SvnLogMessage;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.SvnPasswordSupplier;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.SvnScmConfig;
import com.evbevex.fisheye.svn.SvnThrottledClient;
import com.evbevex.fisheye.svn.util.SvnLoader;
import com.evbevex.fisheye.util.FileSystemUtils;
import com.evbevex.fisheye.util.Throttle;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Collections2;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;

import static com.evbevex.fisheye.logging.Logs.APP_LOG;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.Math.min;

public class VerifySvnSymbolicRules extends BaseCommand {

    /**
     * Passed as the timeout of the throttled SVN client built in setUpInfoRunner.
     */
    private static final long TIMEOUT = 600000; // 10 minutes

    private final String repoName;
    private final RootConfig rootConfig;
    private final PathAggregator pathAggregator;

    private RepositoryConfig repoConfig;
    private SvnScmConfig scmConfig;
    private SvnRepositoryInfo svnRepositoryInfo;
    private RepositoryConfigFactory repositoryConfigFactory;

    /**
     * Set only by handleArguments, so each stays null when its option is absent; both go to the
     * SvnInfoRunner unchanged.
     */
    private static String startRevision;
    private static String endRevision;

    public static void main(String[] args) {
        setupLogging(true);
        APP_LOG.info("FishEye SVN Symbolic Rules Verifier");

        // A mutable LinkedList copy is needed because handleArguments deletes consumed options
        // through Iterator.remove, which the fixed-size Arrays.asList view does not support.
        final List<String> argList = Lists.newLinkedList(Arrays.asList(args));

        // The && short-circuits, so the revision options are parsed only if the common arguments
        // were accepted; a false result from either one ends the run.
        if (!(handleCommonArguments(argList, System.err) && handleArguments(argList.iterator()))) {
            return;
        }

        // Only the repository name should remain; an unrecognised option is never removed, so "-x
        // repo" leaves two entries and stops here.
        if (argList.size() != 1) {
            APP_LOG.error("Please enter name of the repository to check symbolic rules for.");
            return;
        }

        final String repName = Iterables.getOnlyElement(argList);

        // Each checked failure is logged with its message and cause, and main then returns
        // normally.
        try {
            final VerifySvnSymbolicRules verifier = new VerifySvnSymbolicRules(repName);
            verifier.init();
            verifier.verifyRepo(startRevision, endRevision);
        } catch (UserReportableException e) {
            APP_LOG.error(e.getMessage(), e.getCause());
        } catch (LicenseException e) {
            APP_LOG.error(e.getMessage(), e.getCause());
        } catch (ConfigException e) {
            APP_LOG.error(e.getMessage(), e.getCause());
        } catch (RepositoryClientException e) {
            APP_LOG.error(e.getMessage(), e.getCause());
        } catch (InterruptedException e) {
            APP_LOG.error(e.getMessage(), e.getCause());
        }
    }

    /**
     * Removes the -s and -e options and their values from the backing list, so the caller sees
     * only what is left; for example "-s 100 repo" sets startRevision to "100" and leaves just
     * "repo".
     */
    private static boolean handleArguments(final Iterator<String> argList) {
        while (argList.hasNext()) {
            final String next = argList.next();

            if ("-s".equals(next) || "--start".equals(next)) {
                // The flag is removed before its value is read so that the value can be removed by
                // the next remove() call as well.
                argList.remove();

                if (!argList.hasNext()) {
                    APP_LOG.error("-s or --start parameter must be followed by a start revision number (or START)");
                    return false;
                }

                startRevision = argList.next();
                argList.remove();
            }

            if ("-e".equals(next) || "--end".equals(next)) {
                argList.remove();

                if (!argList.hasNext()) {
                    APP_LOG.error("-e or --end parameter must be followed by an end revision number (or HEAD)");
                    return false;
                }

                endRevision = argList.next();
                argList.remove();
            }

            // Help is logged and then returns false, so main exits without contacting any
            // repository.
            if ("-h".equals(next) || "--help".equals(next)) {
                APP_LOG.error("" +
                        "Usage: fisheyectl.sh svnrules repname\n" +
                        "Verifies symbolic rules on selected svn repository.\n" +
                        "Please note this command may take very long time to run.\n\n" +
                        "OPTIONS:\n" +
                        "   -s, --start         start analysis from given revision number (numeric or START), default START\n" +
                        "                       where START is start revision configured in Fisheye for selected repository\n" +
                        "                       or revision 1 if start revision is empty.\n" +
                        "   -e, --end           finish analysis on a given revision number (numeric or HEAD), default HEAD\n" +
                        "   -h, --help          this help"
                );
                return false;
            }
        }

        return true;
    }

    /**
     * The aggregator depth of 5 means at most the first five path levels of each flagged path are
     * counted.
     */
    VerifySvnSymbolicRules(final String repoName) {
        checkNotNull(repoName);
        this.repoName = repoName;
        this.rootConfig = new RootConfig();
        this.pathAggregator = new PathAggregator(5);
    }

    /**
     * Ends with the connection test, and scmConfig and svnRepositoryInfo are assigned only after
     * it passes, so setUpInfoRunner and analyseChangedPaths need a completed init().
     */
    void init() throws UserReportableException, ConfigException {
        final File configFile = AppConfig.getConfigurationFile();
        // Both load failures are wrapped so main reports them with the configuration file path in
        // the message.
        try {
            this.rootConfig.load(configFile);
        } catch (IOException e) {
            throw new UserReportableException("Failed to process configuration file " + configFile, e);
        } catch (ConfigException e) {
            throw new UserReportableException("Failed to process configuration file " + configFile, e);
        }

        this.rootConfig.loadLicense();

        SvnLoader.setup(this.rootConfig.getConfig().getSvnConfig());

        final SshKeyManagerImpl sshKeyManager = new SshKeyManagerImpl(rootConfig, new FileSystemUtils(), new SshKeySupplierImpl());
        this.repositoryConfigFactory = new RepositoryConfigFactoryImpl(rootConfig, sshKeyManager,
                new GitProcessFactory(sshKeyManager),
                new HgProcessFactory(sshKeyManager));

        APP_LOG.debug("About to check Symbolic Rules for SVN repo " + repoName);

        // Must come after repositoryConfigFactory is built just above, because
        // getSvnRepositoryConfig uses it.
        this.repoConfig = getSvnRepositoryConfig();
        testConnection();

        // The cast relies on getSvnRepositoryDefinition having already rejected definitions
        // without SVN settings.
        this.scmConfig = (SvnScmConfig) repoConfig.getScmConfig();
        this.svnRepositoryInfo = new SvnRepositoryInfo(repoConfig);
    }

    /**
     * Builds an SVN client from the repository's network username and password and its URL, wraps
     * it in a throttled client with a fresh Throttle and TIMEOUT, and hands it to the runner with
     * the queue and the revision range.
     */
    SvnInfoRunner setUpInfoRunner(final BlockingQueue<SvnLogMessage> suspectedSvnCopyOperationsQueue, final String startRevision, final String endRevision) throws UserReportableException {
        final NetworkRepositorySettings networkSettings = scmConfig.getNetworkSettings();
        final SvnPasswordSupplier passwordSupplier = new SvnPasswordSupplier(networkSettings.getUsername(), networkSettings.getPassword(), repoConfig.getStatus());

        final SvnClientFactory svnClientFactory = new SvnClientFactory(passwordSupplier, svnRepositoryInfo.getRepositoryURL());
        final SvnThrottledClient svnClient = new SvnThrottledClient("Tester", new Throttle(), svnClientFactory, TIMEOUT);

        return new SvnInfoRunner(suspectedSvnCopyOperationsQueue, svnRepositoryInfo, svnClient, startRevision, endRevision);
    }

    void verifyRepo(final String startRevision, final String endRevision) throws RepositoryClientException, InterruptedException, UserReportableException {
        // Capacity 500 bounds how many log messages can be waiting between the runner thread and
        // this consumer.
        final BlockingQueue<SvnLogMessage> suspectedSvnCopyOperationsQueue = new ArrayBlockingQueue<>(500);
        final SvnInfoRunner svnInfoRunner = setUpInfoRunner(suspectedSvnCopyOperationsQueue, startRevision, endRevision);

        svnInfoRunner.spawnSvnInfoThread();

        for (; ; ) {
            // A five-minute poll that times out returns null and the loop simply waits again, so
            // only the sentinel ends the loop.
            SvnLogMessage svnLogMessage = suspectedSvnCopyOperationsQueue.poll(5, TimeUnit.MINUTES);

            if (null == svnLogMessage) {
                continue;
            }

            // Identity comparison against the runner's SENTINEL marks the end of the stream.
            if (SvnInfoRunner.SENTINEL == svnLogMessage) {
                reportSummary();
                return;
            }

            analyseChangedPaths(svnLogMessage);
        }
    }

    private void reportSummary() {
        // The count is the number of addPath calls, so the same path flagged twice counts as two
        // issues.
        final int count = pathAggregator.getPathsAddedCount();

        // The choice pattern maps 0 to "no issues", 1 to "1 issue" and, for example, 3 to "3
        // issues"; a non-zero count raises the level to WARN.
        APP_LOG.log(count == 0 ? Level.INFO : Level.WARN, MessageFormat.format("Verification complete, {0,choice,0#no issues|1#1 issue|1<{0,number,0} issues} found.", count));

        if (count == 0) {
            return;
        }

        APP_LOG.warn("Most common issues:");
        for (PathOccurrences po : pathAggregator.getTopPaths(10)) {
            APP_LOG.warn(MessageFormat.format("Path {0} reported {1,choice,1#1 time|1<{1,number,0} times}.", po.getPath(), po.getCount()));
        }
    }

    /**
     * Each changed path is mapped to its local path at the message's revision, and paths outside
     * the repository are skipped. A path the matcher places on trunk is flagged, and so is a path
     * that matches neither a branch nor a tag; paths matching a branch or tag pass silently.
     */
    void analyseChangedPaths(final SvnLogMessage svnInfoDetails) {
        final SvnLogicalPathMatcher pathMatcher = scmConfig.getPathMatcher();

        for (SvnChangePath cp : svnInfoDetails.getChangePaths()) {
            if (APP_LOG.isDebugEnabled()) {
                APP_LOG.debug("Analysing suspected path: " + cp.getPath());
            }

            final Path p = svnRepositoryInfo.getLocalPath(cp.getPath(), svnInfoDetails.getRevisionNumber());

            if (!svnRepositoryInfo.isPathInRepo(p)) {
                if (APP_LOG.isDebugEnabled()) {
                    APP_LOG.debug("Ignoring path: " + p.getPath());
                }

                continue;
            }

            final String trunk = pathMatcher.getTrunk(p);

            // A trunk match is flagged at once, without checking the branch and tag rules.
            if (null != trunk) {
                APP_LOG.warn("Copy operation recognised as commit to trunk, if this is branch or tag creation change consider adding symbolic rule. " +
                        "Revision: " + svnInfoDetails.getRevision() + ", path: " + cp.getPath());
                pathAggregator.addPath(p);
                continue;
            }

            final String branch = pathMatcher.getBranch(p);
            final String tag = pathMatcher.getTag(p);

            if (null == branch && null == tag) {
                APP_LOG.warn("Copy operation recognised as unknown commit, if this is branch or tag creation change consider adding symbolic rule. " +
                        "Revision: " + svnInfoDetails.getRevision() + ", path: " + cp.getPath());
                pathAggregator.addPath(p);
            }
        }
    }

    /**
     * A failed test throws ConfigException, which propagates through init() to main.
     */
    private void testConnection() throws ConfigException {
        APP_LOG.info("Testing connection to repo " + repoName);
        repoConfig.testConnection();
        APP_LOG.info("Connected to repo " + repoName);
    }

    /**
     * The factory reports configuration problems on the returned object rather than by throwing,
     * so a recorded ConfigException is turned into a user-facing error here.
     */
    RepositoryConfig getSvnRepositoryConfig() throws UserReportableException {
        RepositoryConfig repositoryConfig = repositoryConfigFactory.createRepositoryConfig(getSvnRepositoryDefinition(),
                new NullLicenseEnforcer());

        final ConfigException configException = repositoryConfig.getConfigException();
        if (null != configException) {
            throw new UserReportableException("Repository misconfiguration issue found", configException);
        }

        return repositoryConfig;
    }

    RepositoryType getSvnRepositoryDefinition() throws UserReportableException {
        final RepositoryType repositoryDefinition = getRepositoryDefinition();

        if (!repositoryDefinition.isSetSvn()) {
            throw new UserReportableException("This command can only be applied to SVN repository");
        }
        return repositoryDefinition;
    }

    /**
     * Names are compared case-insensitively and the first match wins, so "Repo" selects a
     * definition named "repo".
     */
    RepositoryType getRepositoryDefinition() throws UserReportableException {
        final RepositoryType[] repEls = rootConfig.getConfig().getRepositoryArray();

        for (RepositoryType repositoryType : repEls) {
            final String name = repositoryType.getName();
            if (name.equalsIgnoreCase(this.repoName)) {
                return repositoryType;
            }
        }

        throw new UserReportableException("No repository found of name: " + repoName);
    }

    /**
     * main logs only the message and the cause of this exception. The two-argument constructor is
     * private but still callable from the enclosing class.
     */
    static class UserReportableException extends Exception {
        UserReportableException(final String message) {
            super(message);
        }

        private UserReportableException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Counts how often each leading path prefix occurs among flagged paths in a multiset, while
     * count separately records the number of addPath calls.
     */
    static class PathAggregator {
        private final int depth;
        private final Multiset<Path> paths;
        private int count;

        PathAggregator(final int depth) {
            checkArgument(depth > 0);
            this.depth = depth;
            this.paths = HashMultiset.create();
        }

        public void addPath(final Path path) {
            final Path[] pathComponents = path.getPathComponents();

            // Component 0 is always skipped, and components 1 up to depth are counted; with 7
            // components and depth 5 the bound is min(6,5)+1=6, so indexes 1 to 5 are added, while
            // a single component gives a bound of 1 and adds nothing.
            final int lastElementExclusive = min(pathComponents.length - 1, depth) + 1;
            if (lastElementExclusive > 1) {
                paths.addAll(Arrays.asList(pathComponents)
                        .subList(1, lastElementExclusive));
            }

            // Incremented even when no components were added, so the total of issues can exceed
            // what the multiset holds.
            this.count++;
        }

        /**
         * Sorts all prefixes with PathOccurrences.compareTo (highest count first, then deeper
         * paths) and takes them in that order. A prefix is skipped when an already chosen entry
         * has the same count and this prefix's path is its isAncestor, so a path and two ancestors
         * all counted 3 yield only the deepest one.
         */
        public Collection<PathOccurrences> getTopPaths(final int howMany) {
            checkArgument(howMany > 0);

            final TreeSet<PathOccurrences> pos = Sets.newTreeSet(Collections2.transform(paths.entrySet(), new Function<Multiset.Entry<Path>, PathOccurrences>() {
                @Override
                public PathOccurrences apply(Multiset.Entry<Path> input) {
                    return new PathOccurrences(input.getElement(), input.getCount());
                }
            }));

            final List<PathOccurrences> ret = Lists.newArrayListWithCapacity(howMany);

            for (PathOccurrences po : pos) {
                if (wasChildReported(ret, po)) {
                    continue;
                }

                ret.add(po);

                // Stops at howMany, but fewer are returned when not enough distinct prefixes
                // survive the skipping.
                if (ret.size() == howMany) {
                    break;
                }
            }

            return ret;
        }

        private boolean wasChildReported(Collection<PathOccurrences> ret, PathOccurrences po) {
            if (ret.isEmpty()) {
                return false;
            }

            for (PathOccurrences p : ret) {
                if (p.isMyParentWithSameCount(po)) {
                    return true;
                }
            }

            return false;
        }

        public int getPathsAddedCount() {
            return count;
        }
    }

    /**
     * Pairs a path with its occurrence count and caches its display string with a leading slash,
     * for example "a/b" becomes "/a/b".
     */
    static class PathOccurrences implements Comparable<PathOccurrences> {
        private final Path path;
        private final String pathStr;
        private final int count;

        PathOccurrences(final Path path, final int count) {
            checkNotNull(path);
            checkArgument(count > 0);

            this.path = path;
            this.pathStr = getPath(path);
            this.count = count;
        }

        public String getPath() {
            return pathStr;
        }

        private static String getPath(Path p) {
            final String ret = p.getPath();

            return ret.charAt(0) == '/' ? ret : "/" + ret;
        }

        public int getCount() {
            return count;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PathOccurrences that = (PathOccurrences) o;

            return Objects.equal(this.count, that.count)
                    && Objects.equal(this.path, that.path);
        }

        /**
         * True when the other entry has the same count and its path isAncestor of this entry's
         * path; getTopPaths uses this to drop less specific prefixes.
         */
        public boolean isMyParentWithSameCount(PathOccurrences o) {
            return o.count == count && o.path.isAncestor(path);
        }

        @Override
        public int hashCode() {
            // Built from the same two fields that equals compares.
            return Objects.hashCode(path, count);
        }

        @Override
        public String toString() {
            return "PathOccurrences{" +
                    "path='" + getPath() + '\'' +
                    ", count=" + count +
                    '}';
        }

        @Override
        public int compareTo(PathOccurrences o) {
            // The arguments are swapped for count and component count so that both sort in
            // descending order, and the path itself then breaks ties in ascending order.
            return ComparisonChain.start()
                    .compare(o.count, count)
                    .compare(o.path.numComponents(), path.numComponents())
                    .compare(path, o.path)
                    .result();
        }

    }
}
