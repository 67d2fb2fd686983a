/*
 * Builds a RepositoryConfig from a config.xml repository element, giving it a Subversion ScmConfig
 * when the element has an svn part. A ConfigException met on the way is stored in the result
 * instead of thrown, so a definition that can't be used still yields a config.
 */
package com.evbevex.fisheye.config;

import com.atlassian.fecru.security.SshKeyManagerImpl;
import com.atlassian.fisheye.git.client.GitProcessFactory;
import com.atlassian.fisheye.hg.client.HgProcessFactory;
import com.atlassian.fisheye.scmapi.ScmConfig;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.svn.SvnScmConfig;

/**
 * Makes repository configurations; a definition that can't be used gives a configuration holding its
 * ConfigException.
 */
public class RepositoryConfigFactoryImpl implements RepositoryConfigFactory {
    private final RootConfig rootConfig;
    private final SshKeyManagerImpl sshKeyManager;
    private final GitProcessFactory gitProcessFactory;
    private final HgProcessFactory hgProcessFactory;

    public RepositoryConfigFactoryImpl(RootConfig rootConfig, SshKeyManagerImpl sshKeyManager,
                                       GitProcessFactory gitProcessFactory, HgProcessFactory hgProcessFactory) {
        this.rootConfig = rootConfig;
        this.sshKeyManager = sshKeyManager;
        this.gitProcessFactory = gitProcessFactory;
        this.hgProcessFactory = hgProcessFactory;
    }

    @Override
    public RepositoryConfig createRepositoryConfig(RepositoryType definition, LicenseEnforcer licenseEnforcer) {
        ScmConfig scmConfig = null;
        ConfigException problem = null;
        try {
            // Any type other than svn ends here, leaving scmConfig null and the exception as the
            // config's problem.
            if (!definition.isSetSvn()) {
                throw new ConfigException("Repository " + definition.getName() + " has no repository type this server reads");
            }
            scmConfig = new SvnScmConfig(definition.getSvn());
        } catch (ConfigException e) {
            problem = e;
        }
        // Exactly one of scmConfig and problem is non-null when this line is reached.
        return new RepositoryConfig(rootConfig, definition, scmConfig, licenseEnforcer, problem);
    }
}
