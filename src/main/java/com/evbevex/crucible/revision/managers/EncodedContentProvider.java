package com.evbevex.crucible.revision.managers;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.util.Disposer;

/**
 * Reads the text of a review revision from its source.
 */
public class EncodedContentProvider {
    public IndexedLineReader getContent(Source source, CrucibleRevision revision, Disposer disposer) throws Exception {
        // Always asks the source with an empty kopts string.
        return source.getFileContents(revision, "", disposer);
    }
}
