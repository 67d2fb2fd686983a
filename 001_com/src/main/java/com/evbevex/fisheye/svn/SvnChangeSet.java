package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.svn.db.SvnChangeSetDAO;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A revision of an SVN repository as a changeset; its file revisions are read from the cache.
 */
public class SvnChangeSet extends ChangeSetImpl<SvnRevInfo> {
    private final long revision;
    private final SvnRevInfoDAO fileRevisionDAO;
    private Map<String, String> revProps = Collections.emptyMap();

    public SvnChangeSet(long revision, SvnChangeSetDAO changeSetDAO, SvnRevInfoDAO fileRevisionDAO) {
        super(Long.toString(revision));
        this.revision = revision;
        this.fileRevisionDAO = fileRevisionDAO;
    }

    public long getRevision() {
        return revision;
    }

    @Override
    public Long getPosition() {
        return revision;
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
        for (int revid : fileRevisionDAO.getCommonRevInfoDAO().getChangeSetRevids(getId())) {
            revisions.add(fileRevisionDAO.load(revid));
        }
        return revisions;
    }
}
