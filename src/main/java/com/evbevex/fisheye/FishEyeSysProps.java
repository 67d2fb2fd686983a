/*
 * Holds process-wide settings as public static fields, each with a default, and fills them from
 * JVM system properties under the "fisheye." prefix. Class initialization first assigns the field
 * defaults in textual order, then the static block calls reloadProperties. reloadProperties reads
 * every property through typed loaders; these fall back to the current field value when a property
 * is absent or unparsable, and clamp numeric values to optional bounds. Once the pipeline thread
 * count is loaded, the two pool sizes are split from it, and then the Spring active-profiles
 * system property may be extended. Callers read the fields directly and may call reloadProperties
 * again to pick up changed system properties.
 */
package com.evbevex.fisheye;

import com.evbevex.fisheye.logging.Logs;
import com.google.common.base.Function;
import com.google.common.base.Splitter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Provides easy access to FishEye system properties.
 *
 * Defaults and bounds for properties are specified here.
 */
public final class FishEyeSysProps {

    // CSOFF: VisibilityModifier

    /**
     * Prefix string for all FishEye system properties.
     */
    public static final String FISHEYE_PROP_PREFIX = "fisheye.";

    /**
     * Limit on the number of branches checked when determining recently active branches.
     */
    public static final String RECENTLY_ACTIVE_BRANCH_CHECK_LIMIT_PROP = FISHEYE_PROP_PREFIX + "branch.recently.active.check.limit";

    /**
     * Maximum number of repositories a search may span.
     */
    public static final String SEARCH_MAX_REPOSITORIES_PROP = FISHEYE_PROP_PREFIX + "search.max.repositories";

    /**
     * Boolean property that can be set to disable Perforce (P4) Ancestry calculation, if needed.
     */
    public static final String P4_ANCESTRY_DISABLE_PROP = FISHEYE_PROP_PREFIX + "p4.disable.ancestry";

    /**
     * Boolean property that disables Perforce branch spec calculation. Default is NOT to disable this.
     */
    public static final String P4_BRANCH_SPEC_DISABLE_PROP = FISHEYE_PROP_PREFIX + "p4.disable.branchspecs";

    /**
     * Determines the maximum size the p4 client pool can reach.
     * This is 50 by default.
     */
    public static final String P4_CLIENTPOOL_MAX_CLIENTS_PROP = FISHEYE_PROP_PREFIX + "p4.clientpool.max.clients";

    /**
     * Determines whether the system line separator is used for Perforce.
     * Default is false.
     */
    public static final String P4_USE_SYSTEM_LINE_SEPARATOR_PROP = FISHEYE_PROP_PREFIX + "p4.use.system.line.separator";

    /**
     * Property for subversion ancestry processing options.
     */
    public static final String SVN_ANCESTRY_PROCESSING_PROP = FISHEYE_PROP_PREFIX + "svn.ancestry.processing";

    /**
     * Property for subversion "properties-on-add" processing options. Refer to the enum doc for more info.
     */
    public static final String SVN_PROPERTIES_ON_ADD_PROP = FISHEYE_PROP_PREFIX + "svn.properties.on.add";

    /**
     * Maximum number of files per changeset to load into memory while indexing.
     */
    public static final String CHANGESET_PATHS_LIMIT_PROP = FISHEYE_PROP_PREFIX + "changeset.paths.limit";

    /**
     * Number of analyzed path documents per batch when bulk indexing.
     */
    public static final String PATH_DOCS_PER_BATCH_PROP = FISHEYE_PROP_PREFIX + "path.docs.per.batch";

    public static final String WEIGHTED_CHANGESET_DOCS_PER_BATCH_PROP = FISHEYE_PROP_PREFIX + "weighted.changeset.docs.per.batch";

    /**
     * Size of cache of analyzed path documents to avoid analyzing the same path multiple times per batch.
     */
    public static final String PATH_INDEXER_CACHE_SIZE_PROP = FISHEYE_PROP_PREFIX + "path.indexer.cache.size";

    /**
     * Max clauses in Lucene boolean queries.
     */
    public static final String LUCENE_BOOLEAN_QUERY_MAX_CLAUSE_COUNT_PROP =
            FISHEYE_PROP_PREFIX + "lucene.boolean.query.max.clause.count";

    /**
     * Set to true to disable suffix paths in the path analyzer.
     */
    public static final String SUFFIX_PATHS_PROP = FISHEYE_PROP_PREFIX + "disable.suffixpaths";

    /**
     * If true, only content from Subversion's "trunk" directory will be indexed. Default is false.
     */
    public static final String SVN_INDEX_TRUNK_CONTENT_ONLY_PROP = FISHEYE_PROP_PREFIX + "svn.index.trunk.content.only";

    /**
     * Sets the threshold for Subversion tag combined diff.
     */
    public static final String SVN_TAG_COMBINED_DIFF_THRESHOLD_PROP = FISHEYE_PROP_PREFIX + "svn.tag.combined.diff.threshold";

    /**
     * This property disables ClearCase repositories.
     */
    public static final String CLEARCASE_DISABLE = FISHEYE_PROP_PREFIX + "clearcase.disable";

    /**
     * Property for converting managed repositories.
     */
    public static final String MANAGED_REPOS_CONVERT = FISHEYE_PROP_PREFIX + "managed.repos.convert";

    /**
     * Enables/disables Jira Activity Stream.
     */
    public static final String JIRA_ACTIVITY_ENABLE_PROP = FISHEYE_PROP_PREFIX + "jira.activity.enable";

    /**
     * Use this property to try to enable Jetty's JMX functionality.
     */
    public static final String JETTY_JMX_ENABLE_PROP = FISHEYE_PROP_PREFIX + "jetty.jmx.enable";

    /**
     * Enables/disables PDL loading.
     */
    public static final String ENABLE_PDL_PROP = FISHEYE_PROP_PREFIX + "pdl.enable";

    /**
     * reloadProperties reads these four keys as follows: the thread count is clamped to
     * PIPELINE_MIN_THREADS..PIPELINE_MAX_THREADS, the changeset limit to
     * 1..PIPELINE_MAX_BATCH_CSLIMIT, and the path limit to
     * PIPELINE_MIN_BATCH_PATHLIMIT..PIPELINE_MAX_BATCH_PATHLIMIT. Fairness is a plain boolean.
     */
    public static final String PIPELINE_THREAD_COUNT_PROP = FISHEYE_PROP_PREFIX + "pipeline.threads";
    public static final String PIPELINE_FAIRNESS_PROP = FISHEYE_PROP_PREFIX + "pipeline.fairness";
    public static final String PIPELINE_BATCH_CSLIMIT_PROP = FISHEYE_PROP_PREFIX + "pipeline.batch.cslimit";
    public static final String PIPELINE_BATCH_PATHLIMIT_PROP = FISHEYE_PROP_PREFIX + "pipeline.batch.pathlimit";

    /**
     * Property to determine how many days back from now the Smart Commit hook will look for a given issue.
     */
    public static final String SMART_COMMIT_TRIGGER_LIMIT_DAYS_PROP = FISHEYE_PROP_PREFIX + "commithook.smartcommit.limit";

    /**
     * Clamped to SSH_MIN_KEYSIZE..SSH_MAX_KEYSIZE when loaded, so a value of 512 yields 1024 with
     * a warning; the pool size key below has no bounds.
     */
    public static final String SSH_KEYSIZE_PROP = FISHEYE_PROP_PREFIX + "ssh.keysize";

    public static final String SSH_KEYPOOL_SIZE_PROP = FISHEYE_PROP_PREFIX + "ssh.keypool.size";

    /**
     * Depth is clamped to 1..100 and the upgrade path count to at least 100 when loaded.
     */
    public static final String MANIFEST_MAXDEPTH_PROP = FISHEYE_PROP_PREFIX + "manifest.maxdepth";

    public static final String MANIFEST_UPGRADEPATHS_PROP = FISHEYE_PROP_PREFIX + "manifest.maxupgradepaths";

    public static final String MANIFEST_UPGRADE_FORCE = FISHEYE_PROP_PREFIX + "manifest.forceupgrade";

    public static final String MANIFEST_UPGRADE_BATCH = FISHEYE_PROP_PREFIX + "manifest.upgradebatch";

    /**
     * Determines whether selection history should be enabled.
     */
    public static final String SELECTION_HISTORY_PROP = FISHEYE_PROP_PREFIX + "selection.history";

    public static final String AVATAR_TTL_MINUTES_PROP = FISHEYE_PROP_PREFIX + "avatar.ttl.mins";

    public static final String BLAME_CALC_PROP = FISHEYE_PROP_PREFIX + "blame.calc.enable";

    public static final String BLAME_SCM_FALLBACK_ENABLE_PROP = FISHEYE_PROP_PREFIX + "blame.scm.fallback.enable";

    public static final String SVN_EARLIEST_IN_STATE_IGNORE_MISSING_CHANGESETS_PROP = FISHEYE_PROP_PREFIX + "svn.earliest.in.state.ignore.missing.changesets";

    /**
     * The interval is read as a long of at least 1000, and the threshold as a double clamped to
     * fixed bounds.
     */
    public static final String PASSIVATION_GC_INTERVAL_PROP = FISHEYE_PROP_PREFIX + "passivation.gcinterval";

    public static final String PASSIVATION_GC_THRESHOLD_PROP = FISHEYE_PROP_PREFIX + "passivation.gcthreshold";

    /**
     * Use this to set the time limit for GIT changeset back scanning.
     */
    public static final String GIT_SCANNED_CHANGESET_INDEXING_TIMELIMIT_SECONDS_PROP =
            FISHEYE_PROP_PREFIX + "git.backscanning.timelimit";

    /**
     * Use this to control whether CSDBIDs are in topological order.
     */
    public static final String CSDBIDS_IN_TOPOLOGICAL_ORDER_PROP =
            FISHEYE_PROP_PREFIX + "csdbids.in.topological.order";

    /**
     * Use this to enable/disable blame calculation on request.
     */
    public static final String ENABLE_REQUEST_BLAME_CALCULATION_PROP =
            FISHEYE_PROP_PREFIX + "enable.request.blame.calculation";

    /**
     * Use this to control whether implicit committers are enabled.
     */
    public static final String ENABLE_IMPLICIT_COMMITTERS_PROP =
            FISHEYE_PROP_PREFIX + "enable.implicit.committers";
    
    /**
     * Use this to make perforce client errors ignorable.
     */
    public static final String IGNORE_PERFORCE_CLIENT_ERRORS_PROP = FISHEYE_PROP_PREFIX + "ignore.p4.client.errors";

    /**
     * Use this to enable the asyncGlobalPermissionCache Spring profile.
     */
    public static final String USE_ASYNC_GLOBAL_PERMISSION_CACHE_PROP = FISHEYE_PROP_PREFIX + "use.async.global.permission.cache";

    /**
     * Lacks the "fisheye." prefix; setSpringProfilesProperty both reads and writes this system
     * property.
     */
    static final String SPRING_PROFILES_ACTIVE_PROP = "spring.profiles.active";

    /**
     * The numeric parsers throw NumberFormatException on text that is not a number or does not fit
     * the type, such as "3000000000" for an int. loadProperty catches it and returns the default
     * rather than a bound. Integer.valueOf and Long.valueOf do not trim, so " 5" also falls back
     * to the default.
     */
    public static final Function<String, Integer> INT_PARSER = new Function<String, Integer>() {
        @Override
        public Integer apply(@Nonnull String input) {
            return Integer.valueOf(input);
        }
    };
    public static final Function<String, Long> LONG_PARSER = new Function<String, Long>() {
        @Override
        public Long apply(@Nonnull String input) {
            return Long.valueOf(input);
        }
    };
    public static final Function<String, Double> DOUBLE_PARSER = new Function<String, Double>() {
        @Override
        public Double apply(@Nonnull String input) {
            return Double.valueOf(input);
        }
    };
    /**
     * Boolean.valueOf never throws: only "true" in any letter case yields true, so a value such as
     * "yes" or "1" loads as false rather than as the default.
     */
    public static final Function<String, Boolean> BOOLEAN_PARSER = new Function<String, Boolean>() {
        @Override
        public Boolean apply(@Nonnull String input) {
            return Boolean.valueOf(input);
        }
    };

    /**
     * These mutable fields hold the declared defaults only until class initialization runs
     * reloadProperties. Most of them are reloaded with their own current value as the default, so
     * a property that is absent on a later reload keeps the value loaded earlier.
     */
    public static int RECENTLY_ACTIVE_BRANCH_CHECK_LIMIT = 250;
    public static int SEARCH_MAX_REPOSITORIES = 100;
    public static boolean P4_ANCESTRY_DISABLE = false;
    public static boolean P4_BRANCH_SPEC_DISABLE = false;
    public static int P4_CLIENTPOOL_MAX_CLIENTS = 50;
    public static boolean P4_USE_SYSTEM_LINE_SEPARATOR = false;
    /**
     * These limits and sizes are loaded with the two-argument loadIntProperty, so any int that
     * parses, including zero or a negative number, is kept as given.
     */
    public static int CHANGESET_PATHS_LIMIT = 10_000;
    public static int PATH_DOCS_PER_BATCH = 20_000;
    public static int WEIGHTED_CHANGESET_DOCS_PER_BATCH = 36_000;
    public static int PATH_INDEXER_CACHE_SIZE = 100_000;
    public static int LUCENE_BOOLEAN_QUERY_MAX_CLAUSE_COUNT = 10_000;
    public static boolean SUFFIX_PATHS_DISABLE = false;
    public static boolean SVN_INDEX_TRUNK_CONTENT_ONLY = false;
    public static boolean JIRA_ACTIVITY_ENABLED = false;
    public static boolean jettyJmxEnabled = false;
    public static boolean ENABLE_PDL = true;
    public static boolean BLAME_CALC_ENABLED = true;
    public static boolean BLAME_SCM_FALLBACK_ENABLED = false;

    /**
     * Bounds passed to loadIntProperty for PIPELINE_THREAD_COUNT and the batch limits; the
     * changeset limit's lower bound is the literal 1.
     */
    public static final int PIPELINE_MIN_THREADS = 4;
    public static final int PIPELINE_MAX_THREADS = 1000;

    public static final int PIPELINE_MAX_BATCH_CSLIMIT = 50_000;
    public static final int PIPELINE_MIN_BATCH_PATHLIMIT = 1_000;
    public static final int PIPELINE_MAX_BATCH_PATHLIMIT = 120_000;


    /**
     * The default is at least PIPELINE_MIN_THREADS, for example 4 on a 2-processor machine and 16
     * on a 16-processor one; the property may then override it within the thread bounds.
     */
    public static int PIPELINE_THREAD_COUNT = Math.max(PIPELINE_MIN_THREADS, Runtime.getRuntime().availableProcessors());
    /**
     * Not read from any property: calculatePipelineThreadpoolSizes overwrites both on every
     * reload, so these 4s last only until class initialization finishes.
     */
    public static int PIPELINE_METADATA_THREAD_COUNT = 4;
    public static int PIPELINE_INDEXING_THREAD_COUNT = 4;
    public static int PIPELINE_BATCH_CSLIMIT = 10_000;
    public static int PIPELINE_BATCH_PATHLIMIT = 60_000;
    public static boolean PIPELINE_FAIRNESS = true;
    public static int SVN_TAG_COMBINED_DIFF_THRESHOLD = 200;
    public static int SMART_COMMIT_TRIGGER_LIMIT_DAYS = 30;

    public static final int SSH_MIN_KEYSIZE = 1024;
    public static final int SSH_MAX_KEYSIZE = 16384;
    public static int SSH_KEYSIZE = 4096;
    public static int SSH_KEYPOOL_SIZE = 10;

    public static int maxManifestDepth = 3;
    public static int maxManifestUpgradePaths = 500_000;
    public static boolean forceManifestUpgrade = true;
    /**
     * The initial 0 never survives class initialization: reloadProperties assigns the loaded
     * value, clamped to at least 10, or the literal default 1000.
     */
    public static int manifestUpgradeBatchSize = 0;

    public static boolean SELECTION_HISTORY = false;

    public static final int AVATAR_TTL_MINUTES_MIN = 1;
    /**
     * 60 * 24 = 1440 minutes, the upper clamp applied to AVATAR_TTL_MINUTES.
     */
    public static final int AVATAR_TTL_MINUTES_MAX = 60 * 24;
    public static int AVATAR_TTL_MINUTES = 60;

    public static long PASSIVATION_GC_INTERVAL_MS = 2000L;
    public static double PASSIVATION_GC_THRESHOLD = 0.15d;

    public static int GIT_SCANNED_CHANGESET_INDEXING_TIMELIMIT_SECONDS = 30;

    public static boolean CSDBIDS_TOPOLOGICAL_ORDER = true;

    public static boolean ENABLE_REQUEST_BLAME_CALCULATION = true;

    public static boolean ENABLE_IMPLICIT_COMMITTERS = true;
    public static boolean IGNORE_PERFORCE_CLIENT_ERRORS = false;




        /* Ancestry modes for Subversion repositories. */

    public enum SvnAncestryProcessing
    {
        /* Calculate no ancestry. */
        None,
        /* Only calculate branches and tags on upgrade. */
        CalculateBranchesOnUpgrade,
        /* Calculate basic ancestry. */
        CalculateBasicAncestry,
        /* Calculate all ancestry, including branch/tag root ancestry. */
        CalculateAllAncestry;

        /**
         * True only for None.
         */
        public boolean calculateNothing()
        {
            return this == None;
        }

        /**
         * True for None and also for CalculateBranchesOnUpgrade, so the branches-on-upgrade mode
         * counts as no ancestry here.
         */
        public boolean calculateNoAncestry()
        {
            return this == None || this == CalculateBranchesOnUpgrade;
        }
        
        /**
         * True only for CalculateAllAncestry; CalculateBasicAncestry gets false here and false
         * from calculateNoAncestry.
         */
        public boolean calculateBranchAndTagRootAncestry()
        {
            return this == CalculateAllAncestry;
        }
    }

    /**
     * loadEnumProperty needs the exact constant name, so "CalculateBasicAncestry" is accepted,
     * while "calculatebasicancestry" is rejected with a warning and the current value is kept.
     */
    public static SvnAncestryProcessing SVN_ANCESTRY_PROCESSING = SvnAncestryProcessing.CalculateAllAncestry;


    /**
     * Enum for what to do with "properties on add" processing for Subversion repositories.
     */
    public enum SvnPropertiesOnAdd
    {
        /* Always look for associated properties when adding. */
        Always,
        /* Look at copy source for associated properties when on an add (default). */
        ReuseCopySource,
        /* Never look at copy source for associated properties when on an add. */
        None
    }

    ;

    /**
     * Same exact-name rule as SVN_ANCESTRY_PROCESSING: "Always" is accepted, "always" is not.
     */
    public static SvnPropertiesOnAdd SVN_PROPERTIES_ON_ADD = SvnPropertiesOnAdd.ReuseCopySource;

    /**
     * Indexing gets the floor of half the total and metadata gets the rest, so their sum always
     * equals PIPELINE_THREAD_COUNT. For example, 8 gives 4 and 4, 5 gives 2 and 3, and the minimum
     * of 4 gives 2 and 2.
     */
    private static void calculatePipelineThreadpoolSizes() {
        PIPELINE_INDEXING_THREAD_COUNT = PIPELINE_THREAD_COUNT / 2;
        PIPELINE_METADATA_THREAD_COUNT = PIPELINE_THREAD_COUNT - PIPELINE_INDEXING_THREAD_COUNT;
    }

    static {
        // Runs after every static field initializer above it, since static initializers execute in
        // textual order, so each loader sees the declared defaults.
        reloadProperties();
    }

    /**
     * Most fields pass their current value as the default, so an absent or unparsable property
     * leaves them unchanged. A few below pass literal defaults instead, and those reset whenever
     * the property is missing.
     */
    public static void reloadProperties() {
        RECENTLY_ACTIVE_BRANCH_CHECK_LIMIT = loadIntProperty(RECENTLY_ACTIVE_BRANCH_CHECK_LIMIT_PROP, RECENTLY_ACTIVE_BRANCH_CHECK_LIMIT);

        SEARCH_MAX_REPOSITORIES = loadIntProperty(SEARCH_MAX_REPOSITORIES_PROP, SEARCH_MAX_REPOSITORIES);

        P4_ANCESTRY_DISABLE = loadBooleanProperty(P4_ANCESTRY_DISABLE_PROP, P4_ANCESTRY_DISABLE);

        P4_BRANCH_SPEC_DISABLE = loadBooleanProperty(P4_BRANCH_SPEC_DISABLE_PROP, P4_BRANCH_SPEC_DISABLE);

        P4_CLIENTPOOL_MAX_CLIENTS = loadIntProperty(P4_CLIENTPOOL_MAX_CLIENTS_PROP, P4_CLIENTPOOL_MAX_CLIENTS);

        P4_USE_SYSTEM_LINE_SEPARATOR = loadBooleanProperty(P4_USE_SYSTEM_LINE_SEPARATOR_PROP, P4_USE_SYSTEM_LINE_SEPARATOR);

        SVN_ANCESTRY_PROCESSING = loadEnumProperty(SVN_ANCESTRY_PROCESSING_PROP, SvnAncestryProcessing.class, SVN_ANCESTRY_PROCESSING);
        SVN_PROPERTIES_ON_ADD = loadEnumProperty(SVN_PROPERTIES_ON_ADD_PROP, SvnPropertiesOnAdd.class, SVN_PROPERTIES_ON_ADD);

        CHANGESET_PATHS_LIMIT = loadIntProperty(CHANGESET_PATHS_LIMIT_PROP, CHANGESET_PATHS_LIMIT);

        PATH_DOCS_PER_BATCH = loadIntProperty(PATH_DOCS_PER_BATCH_PROP, PATH_DOCS_PER_BATCH);
        WEIGHTED_CHANGESET_DOCS_PER_BATCH = loadIntProperty(WEIGHTED_CHANGESET_DOCS_PER_BATCH_PROP, WEIGHTED_CHANGESET_DOCS_PER_BATCH);
        PATH_INDEXER_CACHE_SIZE = loadIntProperty(PATH_INDEXER_CACHE_SIZE_PROP, PATH_INDEXER_CACHE_SIZE);
        LUCENE_BOOLEAN_QUERY_MAX_CLAUSE_COUNT = loadIntProperty(LUCENE_BOOLEAN_QUERY_MAX_CLAUSE_COUNT_PROP, LUCENE_BOOLEAN_QUERY_MAX_CLAUSE_COUNT);

        SUFFIX_PATHS_DISABLE = loadBooleanProperty(SUFFIX_PATHS_PROP, SUFFIX_PATHS_DISABLE);
        
        SVN_INDEX_TRUNK_CONTENT_ONLY = loadBooleanProperty(SVN_INDEX_TRUNK_CONTENT_ONLY_PROP, SVN_INDEX_TRUNK_CONTENT_ONLY);

        SVN_TAG_COMBINED_DIFF_THRESHOLD = loadIntProperty(SVN_TAG_COMBINED_DIFF_THRESHOLD_PROP, SVN_TAG_COMBINED_DIFF_THRESHOLD);

        JIRA_ACTIVITY_ENABLED = loadBooleanProperty(JIRA_ACTIVITY_ENABLE_PROP, JIRA_ACTIVITY_ENABLED);

        jettyJmxEnabled = loadBooleanProperty(JETTY_JMX_ENABLE_PROP, jettyJmxEnabled);

        ENABLE_PDL = loadBooleanProperty(ENABLE_PDL_PROP, ENABLE_PDL);
        
        // Must be loaded before calculatePipelineThreadpoolSizes runs further down, because that
        // method derives both pool sizes from this value.
        PIPELINE_THREAD_COUNT = (loadIntProperty(PIPELINE_THREAD_COUNT_PROP, PIPELINE_MIN_THREADS, PIPELINE_MAX_THREADS, PIPELINE_THREAD_COUNT));

        PIPELINE_FAIRNESS = loadBooleanProperty(PIPELINE_FAIRNESS_PROP, PIPELINE_FAIRNESS);

        PIPELINE_BATCH_CSLIMIT = loadIntProperty(PIPELINE_BATCH_CSLIMIT_PROP, 1, PIPELINE_MAX_BATCH_CSLIMIT, PIPELINE_BATCH_CSLIMIT);
        PIPELINE_BATCH_PATHLIMIT = loadIntProperty(PIPELINE_BATCH_PATHLIMIT_PROP, PIPELINE_MIN_BATCH_PATHLIMIT, PIPELINE_MAX_BATCH_PATHLIMIT, PIPELINE_BATCH_PATHLIMIT);

        SSH_KEYSIZE = loadIntProperty(SSH_KEYSIZE_PROP, SSH_MIN_KEYSIZE, SSH_MAX_KEYSIZE, SSH_KEYSIZE);
        SSH_KEYPOOL_SIZE = loadIntProperty(SSH_KEYPOOL_SIZE_PROP, SSH_KEYPOOL_SIZE);

        // Uses a literal false rather than the field, so a reload without the property turns
        // selection history off.
        SELECTION_HISTORY = loadBooleanProperty(SELECTION_HISTORY_PROP, false);
        
        // Placed after the thread count's load; moving it above that line would split the previous
        // count instead of the new one.
        calculatePipelineThreadpoolSizes(); // if the above have changed, need to recalculate the thread-pool sizes.

        SMART_COMMIT_TRIGGER_LIMIT_DAYS = loadIntProperty(SMART_COMMIT_TRIGGER_LIMIT_DAYS_PROP, SMART_COMMIT_TRIGGER_LIMIT_DAYS);

        maxManifestDepth = loadIntProperty(MANIFEST_MAXDEPTH_PROP, 1, 100, maxManifestDepth);

        maxManifestUpgradePaths = loadIntProperty(MANIFEST_UPGRADEPATHS_PROP, 100, Integer.MAX_VALUE, maxManifestUpgradePaths);

        // Literal default true: a reload without the property sets the flag back to true even if
        // an earlier load set it to false.
        forceManifestUpgrade = loadBooleanProperty(MANIFEST_UPGRADE_FORCE, true);

        // The default here is the literal 1000, not the field's value, and values below 10 are
        // raised to 10.
        manifestUpgradeBatchSize = loadIntProperty(MANIFEST_UPGRADE_BATCH, 10, Integer.MAX_VALUE, 1000);

        AVATAR_TTL_MINUTES = loadIntProperty(AVATAR_TTL_MINUTES_PROP, AVATAR_TTL_MINUTES_MIN, AVATAR_TTL_MINUTES_MAX, AVATAR_TTL_MINUTES);

        BLAME_CALC_ENABLED = loadBooleanProperty(BLAME_CALC_PROP, BLAME_CALC_ENABLED);

        BLAME_SCM_FALLBACK_ENABLED = loadBooleanProperty(BLAME_SCM_FALLBACK_ENABLE_PROP, BLAME_SCM_FALLBACK_ENABLED);

        PASSIVATION_GC_INTERVAL_MS = loadLongProperty(PASSIVATION_GC_INTERVAL_PROP, 1000, Long.MAX_VALUE, PASSIVATION_GC_INTERVAL_MS);

        // Double.valueOf accepts "NaN", which Double.compareTo ranks above every number, so that
        // text is clamped to the maximum rather than rejected.
        PASSIVATION_GC_THRESHOLD = loadDoubleProperty(PASSIVATION_GC_THRESHOLD_PROP, 0.05000000074505806D, 1.0099999904632568D, PASSIVATION_GC_THRESHOLD);

        GIT_SCANNED_CHANGESET_INDEXING_TIMELIMIT_SECONDS = loadIntProperty(GIT_SCANNED_CHANGESET_INDEXING_TIMELIMIT_SECONDS_PROP, 1, Integer.MAX_VALUE, GIT_SCANNED_CHANGESET_INDEXING_TIMELIMIT_SECONDS);

        CSDBIDS_TOPOLOGICAL_ORDER = loadBooleanProperty(CSDBIDS_IN_TOPOLOGICAL_ORDER_PROP, CSDBIDS_TOPOLOGICAL_ORDER);

        ENABLE_REQUEST_BLAME_CALCULATION = loadBooleanProperty(ENABLE_REQUEST_BLAME_CALCULATION_PROP, ENABLE_REQUEST_BLAME_CALCULATION);

        IGNORE_PERFORCE_CLIENT_ERRORS = loadBooleanProperty(IGNORE_PERFORCE_CLIENT_ERRORS_PROP, IGNORE_PERFORCE_CLIENT_ERRORS);

        ENABLE_IMPLICIT_COMMITTERS = loadBooleanProperty(ENABLE_IMPLICIT_COMMITTERS_PROP, ENABLE_IMPLICIT_COMMITTERS);

        setSpringProfilesProperty();
    }

    // invoked after all other properties have been loaded
    private static void setSpringProfilesProperty() {
        // the Spring profiles system property could have been already set
        Set<String> springProfiles = new HashSet<>();
        // Splits the existing value on commas into a HashSet, dropping empty pieces but not
        // trimming spaces, so "a,,b,a" becomes {a, b}. Repeated reloads therefore never duplicate
        // a profile, though the written order may differ from the original.
        springProfiles.addAll(Splitter.on(",").omitEmptyStrings().splitToList(System.getProperty(SPRING_PROFILES_ACTIVE_PROP, "")));

        // turn on the asyncGlobalPermissionCache profile if the property USE_ASYNC_GLOBAL_PERMISSION_CACHE_PROP is true
        if (loadBooleanProperty(USE_ASYNC_GLOBAL_PERMISSION_CACHE_PROP, false)) {
            // Once written, the profile is part of the existing system property, so turning the
            // flag off on a later reload does not remove it.
            springProfiles.add("asyncGlobalPermissionCache");
        }

        // set the spring profiles system property
        if (!springProfiles.isEmpty()) {
            // Skipped when the set is empty, so an unset property stays unset rather than becoming
            // an empty string.
            System.setProperty(SPRING_PROFILES_ACTIVE_PROP, springProfiles.stream().collect(Collectors.joining(",")));
        }
    }


    /**
     * Returns the default without logging when the property is absent. Otherwise Enum.valueOf
     * needs the exact, case-sensitive constant name, and any exception it throws becomes a warning
     * listing the valid constants. Unlike enforceBounds, a valid value is logged at info even when
     * it equals the default.
     */
    public static <T extends Enum<T>> T loadEnumProperty(String propertyName, Class<T> enumClass, T defaultValue) {
        String value = System.getProperty(propertyName);
        if (value == null) {
            return defaultValue;
        }

        try {
            T retv = Enum.valueOf(enumClass, value);
            Logs.APP_LOG.info("System property " + propertyName + " set to value: " + retv);
            return retv;
        } catch (Exception e) {
            Logs.APP_LOG.warn("System property " + propertyName + " has value " + value + ", which is invalid - using default value " + defaultValue + "; valid values: " + Arrays.toString(enumClass.getEnumConstants()));
            return defaultValue;
        }
    }

    /**
     * Bounds of Integer.MIN_VALUE and Integer.MAX_VALUE make clamping impossible, so only parse
     * failures fall back to the default.
     */
    public static int loadIntProperty(String propertyName, int defaultValue) {
        return loadIntProperty(propertyName, Integer.MIN_VALUE, Integer.MAX_VALUE, defaultValue);
    }

    /**
     * Boxes the bounds and default for loadProperty and unboxes the Integer result; for example,
     * min 1, max 100 and the text "250" yield 100 with a warning.
     */
    public static int loadIntProperty(String propertyName, int min, int max, int defaultValue) {
        return (int) loadProperty(propertyName, Integer.valueOf(min), Integer.valueOf(max), Integer.valueOf(defaultValue), FishEyeSysProps.INT_PARSER);
    }

    public static long loadLongProperty(String propertyName, long min, long max, long defaultValue) {
        return (long) loadProperty(propertyName, Long.valueOf(min), Long.valueOf(max), Long.valueOf(defaultValue), FishEyeSysProps.LONG_PARSER);
    }

    public static double loadDoubleProperty(String propertyName, double min, double max, double defaultValue) {
        return (double) loadProperty(propertyName, Double.valueOf(min), Double.valueOf(max), Double.valueOf(defaultValue), FishEyeSysProps.DOUBLE_PARSER);
    }

    /**
     * Null bounds make enforceBounds skip both clamps, so a boolean value is only logged.
     */
    public static boolean loadBooleanProperty(String propertyName, boolean defaultValue) {
        return (boolean) loadProperty(propertyName, null, null, Boolean.valueOf(defaultValue), FishEyeSysProps.BOOLEAN_PARSER);
    }

    /**
     * Absent properties return the default without logging. Only NumberFormatException is caught,
     * which covers the failures the numeric parsers raise, and unparsable text yields the default,
     * not a bound.
     */
    private static <T extends Comparable<T>> T loadProperty(String propertyName, T min, T max, T defaultValue, Function<String, T> valueParser) {
        String value = System.getProperty(propertyName);
        if (value == null) {
            return defaultValue;
        }

        try {
            T retv = valueParser.apply(value);

            return enforceBounds(propertyName, min, max, value, retv, defaultValue);
        } catch (NumberFormatException e) {
            warnValueFormat(propertyName, defaultValue, value);
            return defaultValue;
        }
    }

    /**
     * A value equal to a bound passes unchanged. In-range values are logged at info when they
     * differ from the default and at debug otherwise; for example, an SSH key size of "4096" logs
     * at debug and "2048" at info.
     */
    private static <T extends Comparable<T>> T enforceBounds(String propertyName, T min, T max, String value, T retv, T defaultValue) {
        if (min != null && retv.compareTo(min) < 0) {
            Logs.APP_LOG.warn("System property " + propertyName + " has value " + value + ", which is below the allowed minimum of " + min + ". Using a value of " + min + " instead.");
            retv = min;
        } else if (max != null && retv.compareTo(max) > 0) {
            Logs.APP_LOG.warn("System property " + propertyName + " has value " + value + ", which is above the allowed maximum of " + max + ". Using a value of " + max + " instead.");
            retv = max;
        } else if (!retv.equals(defaultValue)) {
            Logs.APP_LOG.info("System property " + propertyName + " set to value: " + retv);
        } else {
            Logs.APP_LOG.debug("System property " + propertyName + " set to default value: " + retv);
        }
        return retv;
    }

    /**
     * Calls toString on the default, which is non-null here because every numeric loader boxes a
     * primitive default.
     */
    private static <T> void warnValueFormat(String propertyName, T defaultValue, String value) {
        Logs.APP_LOG.warn("System property " + propertyName + " has value " + value + ", which is invalid - using default value " + defaultValue.toString());
    }

    // CSON: VisibilityModifier

}
