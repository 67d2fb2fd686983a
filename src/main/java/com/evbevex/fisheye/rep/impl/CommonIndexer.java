/*
 * Adds diff text and file contents of repository revisions to Lucene indexes and removes content
 * documents by path. insertNewFileRevision reads a revision's temporary added and removed diff
 * files, skips them when too large or absent, and indexes one DiffDocInfo. Its finally step closes
 * the readers, deletes the temporary files through the DiffTextCache and clears the DAO's
 * temp-diff records for the revision. indexContents and deleteDocumentsForPaths work on a content
 * index writer supplied by the caller.
 */
package com.evbevex.fisheye.rep.impl;

import com.atlassian.fecru.search.index.model.ContentDocInfo;
import com.atlassian.fecru.search.index.model.DiffDocInfo;
import com.atlassian.fecru.search.index.service.DocInfoManager;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.IndexableFileRevision;
import com.evbevex.fisheye.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;

import javax.annotation.Nullable;

import org.apache.lucene.index.IndexWriter;

public class CommonIndexer
{

    public void insertNewFileRevision(IndexWriter diffTextWriter, CommonFileRevisionInput ri, int revid, DiffTextCache diffTextCache, CommonRevInfoDAO dao, boolean cvs, long maxIndexableSize)
            throws DbException, IOException
    {
        // Returns before the try, so with no cache nothing is cleaned up; every later return
        // passes through finaliseDiffLines.
        if (diffTextCache == null)
        {
            return;
        }

        File addedFile = null;
        File removedFile = null;
        Reader added = null;
        Reader removed = null;
        try
        {
            addedFile = ri.getTmpDiffAddedFile();
            removedFile = ri.getTmpDiffRemovedFile();

            // Too-large diffs are dropped, but the finally block still deletes their temporary
            // files and DAO records.
            if (!isDiffIndexable(addedFile, removedFile, maxIndexableSize))
            {
                return;
            }

            added = getFileReader(addedFile);
            removed = getFileReader(removedFile);

            // Indexing goes ahead when only one side exists; the missing side is passed as a null
            // reader.
            if (added == null && removed == null)
            {
                return;
            }

            DocInfoManager<DiffDocInfo> diffDocManager = new DocInfoManager<DiffDocInfo>(diffTextWriter, null);
            // Only CVS revisions carry a per-file revision string; for other repositories it is
            // null.
            diffDocManager.addDoc(new DiffDocInfo(
                    added,
                    removed,
                    ri.getPath(),
                    ri.getChangeSetId(),
                    revid,
                    ri.getDate(),
                    cvs ? ri.getRevision() : null));
        }
        finally
        {
            finaliseDiffLines(added, removed, addedFile, removedFile, revid, dao, diffTextCache);
        }
    }

    private boolean isDiffIndexable(@Nullable File addedFile, @Nullable File removedFile, long maxIndexableSize)
    {
        long addedFileSize = fileSize(addedFile);
        long removedFileSize = fileSize(removedFile);
        long totalDiffSize = addedFileSize + removedFileSize;
        // The limit is exclusive: with a limit of 1000 bytes, 600 added plus 400 removed totals
        // 1000 and is not indexed. Missing files count as zero bytes.
        if (totalDiffSize < maxIndexableSize)
        {
            return true;
        }
        Logs.APP_LOG.debug(String.format("Diff exceeds indexing size limit (%s added, %s removed, limit is %s). This diff won't be searchable in FishEye.",
                FileUtils.formatFileSize(addedFileSize),
                FileUtils.formatFileSize(removedFileSize),
                FileUtils.formatFileSize(maxIndexableSize)));
        return false;
    }

    private long fileSize(@Nullable File file)
    {
        return file != null && file.exists() ? file.length() : 0;
    }

    @Nullable
    private Reader getFileReader(@Nullable File file)
    {
        if (file == null)
        {
            return null;
        }

        // A missing file is logged at debug and treated like a null file rather than failing the
        // revision.
        if (!file.exists())
        {
            Logs.APP_LOG.debug("File " + file.getAbsolutePath() + " does not exist");
            return null;
        }

        try
        {
            // FileReader decodes with the platform default charset.
            return new FileReader(file);
        }
        catch (FileNotFoundException e)
        {
            Logs.APP_LOG.debug("Failed to open a reader for a file " + file, e);
            return null;
        }
    }

    private void finaliseDiffLines(Reader addedReader, Reader removedReader, File addedFile, File removedFile, int revid, CommonRevInfoDAO dao, DiffTextCache diffTextCache)
            throws DbException
    {
        // Readers are closed before the files are deleted, since an open reader can keep a file
        // from being removed on some platforms.
        IOHelper.close(addedReader, removedReader);
        if (diffTextCache != null)
        {
            diffTextCache.deleteFile(addedFile);
            diffTextCache.deleteFile(removedFile);
        }
        // With a null dao the temp-diff records for revid are left in place.
        if (dao != null)
        {
            dao.deleteTmpDiffAddedFiles(revid);
        }
    }

    public void deleteDocumentsForPaths(IndexWriter writer, Collection<Path> paths) throws IOException
    {
        for (Path path : paths)
        {
            try
            {
                // A failure on one path is logged and the loop goes on, so the remaining paths are
                // still deleted.
                writer.deleteDocuments(ContentDocInfo.queryByPath(path));
            }
            catch (Exception e)
            {
                Logs.APP_LOG.warn("Exception while deleting document at path: " + path + ". This doc will not be deleted from the content index.", e);
            }
        }
    }

    public void indexContents(IndexWriter writer, int revid, IndexableFileRevision ri, Reader in, String cvsRevision)
            throws DbException
    {
        try
        {
            // The reader is not closed here, so the caller keeps ownership of in; IO failures are
            // rethrown as DbException.
            DocInfoManager<ContentDocInfo> dao = new DocInfoManager<ContentDocInfo>(writer, null);
            dao.addDoc(new ContentDocInfo(in, ri.getPath(), ri.getChangeSetId(), revid, ri.getDate(), cvsRevision));
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
    }

}
