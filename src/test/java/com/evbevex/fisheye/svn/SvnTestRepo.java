package com.evbevex.fisheye.svn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

/**
 * A file:// SVN repository that a test makes and commits to with svnkit.
 */
public class SvnTestRepo {
    public interface Edits {
        void apply(ISVNEditor editor) throws SVNException;
    }

    public final SVNURL url;

    public SvnTestRepo(File dir) throws SVNException {
        FSRepositoryFactory.setup();
        // true allows revision property changes; false means an existing repository at dir is not
        // overwritten.
        url = SVNRepositoryFactory.createLocalRepository(dir, true, false);
    }

    /** Commits the edits made below the opened root; paths are absolute, directories closed by the edits. */
    public long commit(String author, String message, Edits edits) throws SVNException {
        SVNRepository repository = SVNRepositoryFactory.create(url);
        try {
            repository.setAuthenticationManager(new BasicAuthenticationManager(author, ""));
            ISVNEditor editor = repository.getCommitEditor(message, null);
            // -1 opens the root at HEAD. The closeDir after the edits closes this root, so the
            // edits must leave only it open.
            editor.openRoot(-1);
            edits.apply(editor);
            editor.closeDir();
            return editor.closeEdit().getNewRevision();
        } finally {
            repository.closeSession();
        }
    }

    /** Adds (base revision -1) or changes a file with the given text. */
    public static void file(ISVNEditor editor, String path, long baseRevision, String text) throws SVNException {
        if (baseRevision < 0) {
            editor.addFile(path, null, -1);
        } else {
            editor.openFile(path, baseRevision);
        }
        // A null base checksum skips checking the base text. The checksum sendDelta returns is the
        // MD5 of the new text, which closeFile compares.
        editor.applyTextDelta(path, null);
        String checksum = new SVNDeltaGenerator().sendDelta(path,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), editor, true);
        editor.closeFile(path, checksum);
    }

    /** Copies a directory (left open by addDir, so closed here). */
    public static void copyDir(ISVNEditor editor, String path, String from, long fromRevision) throws SVNException {
        editor.addDir(path, from, fromRevision);
        editor.closeDir();
    }
}
