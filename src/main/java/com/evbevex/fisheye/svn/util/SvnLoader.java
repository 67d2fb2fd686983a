package com.evbevex.fisheye.svn.util;

import com.evbevex.fisheye.config1.SvnConfigType;

import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;

/**
 * Sets up the SVN client library: svnkit's pure-Java implementation for file://, svn:// and http(s)://.
 */
public class SvnLoader {
    public static void setup(SvnConfigType config) {
        FSRepositoryFactory.setup();
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
    }
}
