package com.evbevex.fisheye.search.query;

/**
 * A search of a repository's file revisions: which match, and what is returned of them.
 */
public class FishQuery {
    private Clause whereClause;
    private ReturnClause returnClause;

    public Clause getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(Clause whereClause) {
        this.whereClause = whereClause;
    }

    public ReturnClause getReturnClause() {
        return returnClause;
    }

    public void setReturnClause(ReturnClause returnClause) {
        this.returnClause = returnClause;
    }
}
