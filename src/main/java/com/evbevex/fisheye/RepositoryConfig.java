/*
 * Holds one repository's settings, merging the repository's own XML config with the shared
 * repository defaults, and exposes them to the indexing, security and cache code. The constructor
 * copies the raw config, then builds allow rules and hidden-directory globs and resolves the
 * store-diff and size-limit fallbacks. Cache directories are derived from the application var dir
 * and the repository name, so deleteCache, createNewCache and isCacheValid all act on the same
 * paths. Engine creation and SCM-specific feature flags go through the injected ScmConfig, and the
 * linker is built lazily on first request.
 */
package com.evbevex.fisheye;

import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.scmapi.ScmConfig;
import com.evbevex.fisheye.cache.RevisionCacheProperties;
import com.evbevex.fisheye.config.AllowRules;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.IncludeTree;
import com.evbevex.fisheye.config.IndexingConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.config1.AllowType;
import com.evbevex.fisheye.config1.CustomRepositoryConfigType;
import com.evbevex.fisheye.config1.HideDirType;
import com.evbevex.fisheye.config1.RepSecurityType;
import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.syntax.LinkerFactory;
import com.evbevex.fisheye.util.AntGlob;
import com.evbevex.fisheye.util.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.SimpleAnalyzer;

/**
 * Represents repository configuration information in a <code>FisheyeConfig</code> object.
 */
public class RepositoryConfig implements IndexingConfig {
    /**
     * Raw per-repository XML config; most getters read it on each call rather than caching the
     * value.
     */
    private final RepositoryType repoConfig;

    /**
     * The only mutable naming field; the name used for cache paths and status stays final.
     */
    private String displayName;
    private final String name;
    private final boolean storeDiffs;
    private final ScmConfig scmConfig;
    private final LicenseEnforcer licenseEnforcer;
    private final long maxIndexableSize;
    /**
     * Source of the repository defaults that getRepositoryDefaults reads on every call.
     */
    private final RootConfig rootConfig;

    private Linker linker;
    /**
     * Guards lazy creation of linker inside getLinker.
     */
    private final Object linkerInitLock = new Object();

    /**
     * One per-field analyzer per repository, built around a SimpleAnalyzer at the Lucene version
     * the connection uses.
     */
    private final Analyzer masterAnalyzer = LuceneUtils.createPerFieldAnalyzer(new SimpleAnalyzer(LuceneConnection.VERSION));
    /**
     * Filled once by setup from the repository entries then the default entries;
     * getHideDirectoryPatterns returns this list itself.
     */
    private final List<AntGlob> hideDirectoryPatterns = new ArrayList<AntGlob>();
    private final TarballConfig tarballConfig;

    /**
     * Assigned by setup during construction and not replaced afterwards in this class.
     */
    private AllowRules allowRules;

    private final RepositoryStatus status;

    private ConfigException configException;

    public RepositoryConfig(RootConfig rootConfig,
                            RepositoryType repoconfig,
                            ScmConfig scmConfig,
                            LicenseEnforcer licenseEnforcer,
                            ConfigException configException) {
        // rootConfig and repoConfig must be set before the TarballConfig line and setup(), because
        // both read the repository defaults through rootConfig.
        this.rootConfig = rootConfig;
        this.repoConfig = repoconfig;
        this.configException = configException;
        this.name = repoconfig.getName();
        this.displayName = repoconfig.getDisplayName();
        status = new RepositoryStatus(name);
        // Combines the repository's tarball settings with the defaults' tarball settings.
        tarballConfig = new TarballConfig(repoconfig.getTarball(), getRepositoryDefaults().getTarball());

        setup();
        // Diffs are stored unless the repository config sets storeDiff explicitly; the defaults
        // are not consulted here.
        if (repoconfig.isSetStoreDiff()) {
            storeDiffs = repoconfig.getStoreDiff();
        }
        else {
            storeDiffs = true;
        }
        this.scmConfig = scmConfig;
        this.licenseEnforcer = licenseEnforcer;
        // Size limit is resolved repository first, then defaults, then 100 * 1024 = 102400; for
        // example with neither set, a 102400-byte file fails isOfIndexableSize and a 102399-byte
        // file passes.
        if (repoconfig.isSetMaxIndexableSize()) {
            maxIndexableSize = repoconfig.getMaxIndexableSize().longValue();
        }
        else if (getRepositoryDefaults().isSetMaxIndexableSize()) {
            maxIndexableSize = getRepositoryDefaults().getMaxIndexableSize().longValue();
        }
        else {
            maxIndexableSize = 100 * 1024;
        }
    }

    /** start from scratch with the cache for this repository */
    public void deleteCache() {
        // Removes cache.properties first, so isCacheValid reports false from this point even if
        // later deletes fail.
        IOHelper.deleteFile(getCachePropertiesFile());
        IOHelper.recursiveDelete(getRevCacheDir(), 2);
        // Only entries whose names start with "idx" are removed; other content under the cache dir
        // stays.
        File[] indexDirs = getCacheDir().listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith("idx");
            }
        });
        // File.listFiles returns null when the cache dir is missing or not a directory, so a fresh
        // repository skips this loop.
        if (indexDirs != null) {
            for (File indexDir : indexDirs) {
                IOHelper.recursiveDelete(indexDir, 2);
            }
        }
        // The diff text cache is deleted only when present.
        File repoLocalDiffText = new File(getCacheDir(), "DiffTextCache");
        if (repoLocalDiffText.exists()) {
            IOHelper.recursiveDelete(repoLocalDiffText, 3, true);
        }
    }

    /** Starting with a clean cache, set up the cache properties. This guarantees that
     * getCacheProperties() has consistent values.
     * @return created cache props
     * @throws ConfigException if unable to create a required dir
     * @throws java.io.IOException
     */
    public RevisionCacheProperties createNewCache() throws ConfigException, IOException {
        // Wipes any old cache so the properties written below match the current software cache
        // version.
        deleteCache();
        // Create our directories.
        File cacheDir = getCacheDir();
        // exists() is checked first, so mkdirs runs only when the directory is absent; failure to
        // create either directory aborts with a ConfigException.
        if (!(cacheDir.exists() || cacheDir.mkdirs()))
            throw new ConfigException("Unable to create cache directory " + cacheDir.getAbsolutePath());
        File revCacheDir = getRevCacheDir();
        if (!(revCacheDir.exists() || revCacheDir.mkdirs()))
            throw new ConfigException("Unable to create rev cache directory " + revCacheDir.getAbsolutePath());
        File propFile = getCachePropertiesFile();
        // Writes a new properties file tagged with the SCM's software cache version from
        // getSoftwareCacheVersion.
        RevisionCacheProperties props = RevisionCacheProperties.createNew(propFile, getSoftwareCacheVersion());

        // sanity-check
        if (!isCacheValid())
            throw new ConfigException("Unable to create a valid cache for " + getName());
        return props;
    }

    /**
     * Valid means cache.properties exists and both the cache dir and revcache dir exist as
     * directories; the file contents are not inspected.
     */
    public boolean isCacheValid() {
        File propFile = getCachePropertiesFile();
        if (! propFile.exists())
            return false;
        File cacheDir = getCacheDir();
        if (! (cacheDir.exists() && cacheDir.isDirectory()))
            return false;
        File revCacheDir = getRevCacheDir();
        if (! (revCacheDir.exists() && revCacheDir.isDirectory()))
            return false;
        return true;
    }

    public boolean isStoreDiffs() {
        return storeDiffs;
    }

    public ScmConfig getScmConfig() {
        return scmConfig;
    }

    public ConfigException getConfigException() {
        return configException;
    }

    /**
     * The engine is built by the SCM config, initialised, and only then given the license
     * enforcer.
     */
    public RepositoryEngine createRepositoryEngine(UpgradeManager upgradeManager, IndexingContext indexingContext)
            throws DbException, ConfigException {
        RepositoryEngine engine = scmConfig.createRepositoryEngine(this, upgradeManager, indexingContext);
        engine.init();
        engine.setLicenseEnforcer(licenseEnforcer);
        return engine;
    }

    /**
     * Returns a set of allow rules.
     */
    public AllowRules getAllowRules() {
        return allowRules;
    }

    /**
     * Translates the XMLBeans config data into more storage-friendly data
     * structures
     */
    private void setup() {
        // Repository-specific entries are added before defaults, so each list holds repository
        // entries first.
        List<AntGlob> disallowPatterns = new ArrayList<AntGlob>();
        List<IncludeTree> allowDirs = new ArrayList<IncludeTree>();

        // The repository's allow section is optional, but the defaults' allow section is always
        // merged in, so default excludes apply even when a repository sets its own.
        if (repoConfig.isSetAllow()) {
            setupRepositoryAllows(allowDirs, disallowPatterns, repoConfig.getAllow());
        }
        setupRepositoryAllows(allowDirs, disallowPatterns, getRepositoryDefaults().getAllow());
        allowRules = new AllowRules(allowDirs, disallowPatterns);

        // Hidden-directory globs follow the same order: repository patterns, then default
        // patterns.
        setupRepositoryHidden(repoConfig.getHideDirArray());
        setupRepositoryHidden(getRepositoryDefaults().getHideDirArray());
    }

    public void setupLinker() {
        // The factory comes from the Spring context by bean name and builds a linker from the
        // repository's linker config.
        LinkerFactory linkerFactory = (LinkerFactory) SpringContext.getComponent("linkerFactory");
        linker = linkerFactory.createRepositoryLinker(repoConfig.getLinker());
    }

    /**
     * Creates the linker on the first call under linkerInitLock; later calls return the same
     * instance.
     */
    public Linker getLinker() {
        synchronized (linkerInitLock) {
            if (linker == null)
                setupLinker();
            return linker;
        }
    }

    private void setupRepositoryHidden(HideDirType[] hiddendirs) {
        for (HideDirType hidden : hiddendirs) {
            AntGlob glob = new AntGlob(hidden.getPattern(), hidden.getCasesensitive());
            hideDirectoryPatterns.add(glob);
        }
    }

    /**
     * Include trees become IncludeTree paths and exclude patterns become AntGlobs, each keeping
     * its own case sensitivity flag.
     */
    private void setupRepositoryAllows(List<IncludeTree> allowDirs, List<AntGlob> disallowPatterns, AllowType allow) {
        AllowType.Include[] includedirs = allow.getIncludeArray();
        for (AllowType.Include includeDir : includedirs) {
            String dir = includeDir.getTree();
            allowDirs.add(new IncludeTree(new Path(dir), includeDir.getCasesensitive()));
        }
        AllowType.Exclude[] excludes = allow.getExcludeArray();
        for (AllowType.Exclude exclude : excludes) {
            AntGlob glob = new AntGlob(exclude.getPattern(), exclude.getCasesensitive());
            disallowPatterns.add(glob);
        }
    }

    public TarballConfig getTarballConfig() {
        return tarballConfig;
    }

    public List<AntGlob> getHideDirectoryPatterns() {
        return hideDirectoryPatterns;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Analyzer getMasterAnalyzer() {
        return masterAnalyzer;
    }

    public boolean isUsingDefaultsPermissions() {
        return repoConfig.getSecurity().getUseDefaults();
    }

    /**
     * Anonymous access is granted by the repository flag alone, or by the defaults flag when
     * useDefaults is on; for example allowAnon false, useDefaults true and defaults allowAnon true
     * gives true.
     */
    public boolean isAnonAccessAllowed() {
        return repoConfig.getSecurity().getAllowAnon() ||
               (repoConfig.getSecurity().getUseDefaults() && getRepositoryDefaults().getSecurity().getAllowAnon());
    }

    /**
     * Same rule as anonymous access, applied to the logged-in flags.
     */
    public boolean isLoggedInAccessAllowed() {
        return repoConfig.getSecurity().getAllowLoggedIn() ||
               (repoConfig.getSecurity().getUseDefaults() && getRepositoryDefaults().getSecurity().getAllowLoggedIn());
    }

    /**
     * useDefaults decides which security block is checked for a custom constraint.
     */
    public boolean isSetCustom() {
        return repoConfig.getSecurity().getUseDefaults() ?
               getRepositoryDefaults().getSecurity().isSetCustom() :
               repoConfig.getSecurity().isSetCustom();
    }

    public File getCacheDir() {
        // For name "repo1" this gives <var dir>/cache/repo1, with revcache and cache.properties
        // under it.
        return new File(AppConfig.getVarDir(), "cache/" + getName());
    }

    public File getRevCacheDir() {
        return new File(getCacheDir(), "revcache");
    }

    public File getCachePropertiesFile() {
        return new File(getCacheDir(), "cache.properties");
    }

    public File getTempDir() {
        // TODO - not sure if the following should be made one-per-repo really...
        return new File(AppConfig.getTempDir(), getName());
    }

    /**
     * Falls back to the defaults' custom constraint whenever the repository has none, whatever
     * useDefaults says.
     */
    public CustomRepositoryConfigType getCustomAuthConstraint() {
        RepSecurityType sec = repoConfig.getSecurity();
        if (sec.isSetCustom())
            return sec.getCustom();
        else {
            sec = getRepositoryDefaults().getSecurity();
            return sec.getCustom();
        }
    }

    public boolean isEnabled() {
        return repoConfig.getEnabled();
    }

    @Override
    public boolean isContentIndexingEnabled() {
        // The global flag is checked first and overrides both repository and default settings.
        if(AppConfig.Hacks.DISABLE_CONTENT_INDEXING)
            return false;
        if (repoConfig.isSetTextIndexer())
            return repoConfig.getTextIndexer().getEnabled();
        else
            return getRepositoryDefaults().getTextIndexer().getEnabled();
    }

    public boolean isHitHighlightingEnabled() {
        // Hit highlighting depends only on whether diffs are stored.
        return isStoreDiffs();
    }

    public boolean isWatchesEnabled() {
        if (repoConfig.isSetWatches()) {
            return repoConfig.getWatches().getEnabled();
        } else {
            return getRepositoryDefaults().getWatches().getEnabled();
        }
    }

    public ScmType getRepositoryType() {
        return scmConfig.getRepositoryType();
    }

    @Override
    public RepositoryStatus getStatus() {
        return status;
    }

    public RepositoryType getRepositoryTypeConfig() {
        return repoConfig;
    }

    @Override
    public long getMaxIndexableSize() {
        return maxIndexableSize;
    }

    /**
     * A size equal to the limit already counts as too large.
     */
    @Override
    public boolean isOfIndexableSize(Path path, long size, String revision) {
        if (size >= getMaxIndexableSize()) {
            StringBuffer sb = new StringBuffer();
            sb.append("[").append(getName()).append("] ").append(path);
            // The revision suffix is added only when a revision is given, producing "[name]
            // path@rev".
            if (revision != null)
                sb.append("@").append(revision);
            sb.append(" exceeds indexing size limit (");
            sb.append(FileUtils.formatFileSize(size));
            sb.append(", limit is ").append(FileUtils.formatFileSize(getMaxIndexableSize())).append(").  ");
            // For repositories of type ScmType.SVN the message is logged at info; for any other
            // type it is logged as a warning, and false is returned either way.
            if (isTextFileLimitEnabled()) {
                sb.append("The contents of this files won't be searchable in FishEye or viewable in the user interface of FishEye or Crucible, and it won't count towards line of code counts.");
                Logs.APP_LOG.info(sb);
            }
            else {
                sb.append("The contents of this file won't be searchable in FishEye.");
                Logs.APP_LOG.warn(sb);
            }
            return false;
        }
        return true;
    }

    public void testConnection() throws ConfigException {
        scmConfig.testConnection(this);
    }

    public boolean isAllowChangesetDiscussions() {
        // Unlike other getters, the fallback reads defaults through AppConfig rather than
        // rootConfig.
        if (getRepositoryTypeConfig().isSetChangesetDiscussions())
            return getRepositoryTypeConfig().getChangesetDiscussions().getEnabled();
        else
            return AppConfig.getsConfig().getConfig().getRepositoryDefaults().getChangesetDiscussions().getEnabled();
    }

    public boolean isLocEnabled() {
        // Line-of-code counting is off for the HG and GIT repository types and on for every other
        // type.
        return getRepositoryType() != ScmType.HG
                && getRepositoryType() != ScmType.GIT;
    }

    /**
     * Returns true if the LOC for this repository is associated with the
     * Author of a changeset.
     *
     * @return true if LOC is enabled and the diffs text from this repo is stored
     */
    public boolean isAuthorLocEnabled() {
        return isLocEnabled() && isStoreDiffs();
    }

    public boolean isSupportsBranchFilter() {
        // Branch filtering and the commit graph are both unavailable only for ScmType.CLEARCASE.
        return getRepositoryType() != ScmType.CLEARCASE;
    }

    /**
     * Returns true if branching in the SCM is handled logically, i.e. via sticky tags or labels on a mainline,
     * rather than by rampant branch-forking (such as Perforce or Clearcase).
     *
     * @return true when the SCM has logical but not physical branches.
     */
    public boolean isSupportsCompletelyLogicalBranches() {
        // Returns false only for the SVN repository type.
        return getRepositoryType() != ScmType.SVN;
    }

    public boolean isSupportsCommitGraph() {
        return getRepositoryType() != ScmType.CLEARCASE;
    }

    /***
     * Returns true if total text file size should be limited
     */
    private boolean isTextFileLimitEnabled() {
        return getRepositoryType() == ScmType.SVN;
    }


    public int getSoftwareCacheVersion() {
        return scmConfig.getSoftwareCacheVersion();
    }

    /**
     * Read on each call, so later changes to the root config are seen by every getter that falls
     * back to defaults.
     */
    public RepositoryDefaultsType getRepositoryDefaults() {
        return rootConfig.getConfig().getRepositoryDefaults();
    }
}
