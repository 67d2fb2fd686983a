/*
 * Represents one SVN revision as a changeset whose id is the revision number written in decimal.
 * Its file revisions and child changesets are fetched from the DAOs each time they are asked for,
 * so nothing is cached. Revision properties start empty and are set from outside.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.svn.db.SvnChangeSetDAO;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A revision of an SVN repository as a changeset; its file revisions are read from the cache.
 */
public class SvnChangeSet extends ChangeSetImpl<SvnRevInfo> {
    private final long revision;
    private final SvnRevInfoDAO fileRevisionDAO;
    private final SvnChangeSetDAO changeSetDAO;
    /**
     * An empty map rather than null until setRevProps is called.
     */
    private Map<String, String> revProps = Collections.emptyMap();

    public SvnChangeSet(long revision, SvnChangeSetDAO changeSetDAO, SvnRevInfoDAO fileRevisionDAO) {
        // The id is the decimal revision number, so revision 1234 has id "1234".
        super(Long.toString(revision));
        this.revision = revision;
        this.fileRevisionDAO = fileRevisionDAO;
        this.changeSetDAO = changeSetDAO;
    }

    public long getRevision() {
        return revision;
    }

    @Override
    public Long getPosition() {
        return revision;
    }

    /** The next changeset on each of its branches. */
    @Override
    public Collection<String> getChildren() {
        // The TreeSet sorts the ids as strings and drops duplicates, so a changeset that follows
        // on two branches is listed once. Because the sort is by string, "10" comes before "9".
        Set<String> children = new TreeSet<String>();
        for (String branch : getBranches()) {
            for (SvnChangeSet cs : changeSetDAO.getChangeSetsOnBranch(branch, this)) {
                // Takes the first changeset the DAO lists on that branch with a higher revision,
                // then moves to the next branch. Which one it takes depends on the DAO's order.
                if (cs.getRevision() > revision) {
                    children.add(cs.getId());
                    break;
                }
            }
        }
        return children;
    }

    public Map<String, String> getRevProps() {
        return revProps;
    }

    public void setRevProps(Map<String, String> revProps) {
        this.revProps = revProps;
    }

    @Override
    public List<SvnRevInfo> getRevisions() {
        List<SvnRevInfo> revisions = new ArrayList<SvnRevInfo>();
        // Loads each file revision of this changeset's id from the cache, building a new list on
        // every call.
        for (int revid : fileRevisionDAO.getCommonRevInfoDAO().getChangeSetRevids(getId())) {
            revisions.add(fileRevisionDAO.load(revid));
        }
        return revisions;
    }
}
