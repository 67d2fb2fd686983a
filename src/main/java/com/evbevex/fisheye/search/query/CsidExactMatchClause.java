/*
 * Selects the revisions whose changeset id equals a given id exactly.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.FileRevision;

/**
 * The revision belongs to the changeset.
 */
public class CsidExactMatchClause implements Clause {
    private final String csid;

    public CsidExactMatchClause(String csid) {
        this.csid = csid;
    }

    public String getCsid() {
        return csid;
    }

    @Override
    public boolean matches(String repositoryName, FileRevision revision) {
        // Called on the stored id, so a revision with a null changeset id does not match; a null
        // csid would throw here.
        return csid.equals(revision.getChangeSetId());
    }
}
