package com.evbevex.fisheye.syntax;

import com.evbevex.fisheye.config1.LinkerType;

/**
 * Makes the linkers of the repositories.
 */
public interface LinkerFactory {
    /**
     * One linker per repository, built from that repository's linker configuration.
     */
    Linker createRepositoryLinker(LinkerType config);
}
