// Stand-in for the maker's application links library: asks a remote application what it is.
package com.atlassian.applinks.spi.manifest;

import com.atlassian.applinks.spi.Manifest;

import java.net.URI;

public interface ManifestRetriever {
    Manifest getManifest(URI url) throws ManifestNotFoundException;
}
