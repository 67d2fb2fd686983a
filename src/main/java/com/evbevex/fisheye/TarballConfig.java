package com.evbevex.fisheye;

import com.evbevex.fisheye.config1.TarballType;

/**
 * A repository's tarball settings, falling back on the repository defaults'.
 */
public class TarballConfig {
    private final TarballType tarball;
    private final TarballType defaults;

    public TarballConfig(TarballType tarball, TarballType defaults) {
        this.tarball = tarball;
        this.defaults = defaults;
    }
}
