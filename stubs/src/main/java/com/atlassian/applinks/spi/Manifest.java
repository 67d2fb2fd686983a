// Stand-in for the maker's application links library: what a remote application says it is.
package com.atlassian.applinks.spi;

import com.atlassian.applinks.spi.application.TypeId;

public interface Manifest {
    TypeId getTypeId();
}
