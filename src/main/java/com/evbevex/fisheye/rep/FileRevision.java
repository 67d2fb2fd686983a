/*
 * Holds one revision's cached data in mutable fields filled through setters, and links it to
 * related revisions by RevInfoKey path-and-revision pairs rather than object references. It
 * defines two orders. compareTo sorts oldest first by date, then path, then revision. The static
 * comparators sort by date, then revision only, with a null revision placed first before the order
 * is reversed. Through BlameInfo it gives blame the author, revision, changeset and path of a run
 * of lines.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.rep.impl.LineCountState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A revision of a file or directory in a repository cache: what changed, by whom, when, and how it relates
 * to the revisions before and after it.
 */
public class FileRevision implements BlameInfo, Comparable<FileRevision> {
    /** Newest first: by date, then by revision. */
    public static final Comparator<FileRevision> NEWEST_FIRST_COMPARATOR =
            Comparator.comparingLong(FileRevision::getDate).thenComparing(FileRevision::getRevision,
                    Comparator.nullsFirst(Comparator.<String>naturalOrder())).reversed();
    /** Oldest first: by date, then by revision. */
    public static final Comparator<FileRevision> OLDEST_FIRST_COMPARATOR = NEWEST_FIRST_COMPARATOR.reversed();

    private Path path;
    private String revision;
    private String author;
    private long date;
    private String comment;
    private String changeSetId;
    private boolean binary;
    private boolean oversize;
    private boolean added;
    private boolean dead;
    private boolean copy;
    private boolean move;
    private boolean modify;
    private boolean trunkLike;
    /**
     * Starts at 1, the only type isAnnotatable accepts, so a new revision counts as annotatable
     * until it is marked dead or binary or given another type.
     */
    private int fileType = 1;
    private int lineCount;
    private int linesAdded;
    private int linesRemoved;
    /**
     * Line counts start in the FULL state.
     */
    private LineCountState lineCountState = LineCountState.FULL;
    /**
     * Stays -1 until setRevID gives the revision an id.
     */
    private int revID = -1;
    private RevInfoKey predecessor;
    private AncestorLink ancestorLink;
    /**
     * These collections start empty and mutable, so their getters return null only after a setter
     * was passed null; each setter swaps in the given list by reference.
     */
    private List<RevInfoKey> ancestors = new ArrayList<RevInfoKey>();
    private RevInfoKey ancestorOnBranch;
    private RevInfoKey copySource;
    private RevInfoKey moveSource;
    private RevInfoKey moveDest;
    private Collection<String> tags = new ArrayList<String>();
    private List<String> branchPoints = new ArrayList<String>();
    private List<Integer> reviewIds = new ArrayList<Integer>();
    private List<Hunk> hunks = new ArrayList<Hunk>();
    /**
     * Temporary files that hold the added and removed text of this revision's diff; null until
     * they are set.
     */
    private File tmpDiffAddedFile;
    private File tmpDiffRemovedFile;
    /**
     * Set once by addBranch and never replaced afterwards.
     */
    private String branch;
    /**
     * Insertion-ordered and without duplicates, so adding the same branch twice keeps one entry.
     */
    private final Set<String> headOnBranches = new LinkedHashSet<String>();
    private final List<RevInfoKey> copyDestinations = new ArrayList<RevInfoKey>();

    public RevInfoKey getRevInfoKey() {
        // Builds a new key from the current path and revision on each call, so a later setPath or
        // setRevision does not change keys already handed out.
        return new RevInfoKey(path, revision);
    }

    /** The branch the revision is on (the first one added). */
    public String getBranch() {
        return branch;
    }

    public void addBranch(String branch) {
        // Only the first non-null branch is kept: addBranch("a") then addBranch("b") leaves "a". A
        // call with null leaves the field null, so a later call can still set it.
        if (this.branch == null) {
            this.branch = branch;
        }
    }

    public Set<String> getHeadOnBranches() {
        return headOnBranches;
    }

    public void addHeadOnBranch(String branch) {
        headOnBranches.add(branch);
    }

    public void addCopyDestination(RevInfoKey key) {
        copyDestinations.add(key);
    }

    /** Whether blame can be shown: a live text file. */
    public boolean isAnnotatable() {
        // Oversize is not checked here: an oversize live text file of type 1 is still annotatable.
        return fileType == 1 && !dead && !binary;
    }

    /** Oldest first: by date, then path and revision. */
    @Override
    public int compareTo(FileRevision o) {
        // Compares dates first as longs, for example 1000 before 2000, whatever the paths are.
        int c = Long.compare(date, o.date);
        if (c == 0) {
            // String.valueOf turns a null path into "null", so a null path does not throw but
            // sorts as that text.
            c = String.valueOf(path).compareTo(String.valueOf(o.path));
        }
        // On equal dates and paths the revisions decide, again as text, so "10" sorts before "9".
        return c != 0 ? c : String.valueOf(revision).compareTo(String.valueOf(o.revision));
    }

    public boolean isBinaryOrOversize() {
        // Either flag alone makes this true.
        return binary || oversize;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    /** The revision as the repository shows it. */
    public String getDisplayRevision() {
        return getRevision();
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getChangeSetId() {
        return changeSetId;
    }

    public void setChangeSetId(String changeSetId) {
        this.changeSetId = changeSetId;
    }

    public boolean isBinary() {
        return binary;
    }

    public void setBinary(boolean binary) {
        this.binary = binary;
    }

    public boolean isOversize() {
        return oversize;
    }

    public void setOversize(boolean oversize) {
        this.oversize = oversize;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public boolean isDead() {
        return dead;
    }

    public void setDead(boolean dead) {
        this.dead = dead;
    }

    public boolean isCopy() {
        return copy;
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    public boolean isMove() {
        return move;
    }

    public void setMove(boolean move) {
        this.move = move;
    }

    public boolean isModify() {
        return modify;
    }

    public void setModify(boolean modify) {
        this.modify = modify;
    }

    public boolean isTrunkLike() {
        return trunkLike;
    }

    public void setTrunkLike(boolean trunkLike) {
        this.trunkLike = trunkLike;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getLineCount() {
        return lineCount;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public int getLinesAdded() {
        return linesAdded;
    }

    public void setLinesAdded(int linesAdded) {
        this.linesAdded = linesAdded;
    }

    public int getLinesRemoved() {
        return linesRemoved;
    }

    public void setLinesRemoved(int linesRemoved) {
        this.linesRemoved = linesRemoved;
    }

    public LineCountState getLineCountState() {
        return lineCountState;
    }

    public void setLineCountState(LineCountState lineCountState) {
        this.lineCountState = lineCountState;
    }

    public int getRevID() {
        return revID;
    }

    public void setRevID(int revID) {
        this.revID = revID;
    }

    public RevInfoKey getPredecessor() {
        return predecessor;
    }

    public void setPredecessor(RevInfoKey predecessor) {
        this.predecessor = predecessor;
    }

    public AncestorLink getAncestorLink() {
        return ancestorLink;
    }

    public void setAncestorLink(AncestorLink ancestorLink) {
        this.ancestorLink = ancestorLink;
    }

    public List<RevInfoKey> getAncestors() {
        // Returns the live list: adding to it changes this revision.
        return ancestors;
    }

    public void setAncestors(List<RevInfoKey> ancestors) {
        this.ancestors = ancestors;
    }

    public RevInfoKey getAncestorOnBranch() {
        return ancestorOnBranch;
    }

    public void setAncestorOnBranch(RevInfoKey ancestorOnBranch) {
        this.ancestorOnBranch = ancestorOnBranch;
    }

    public RevInfoKey getCopySource() {
        return copySource;
    }

    public void setCopySource(RevInfoKey copySource) {
        this.copySource = copySource;
    }

    public RevInfoKey getMoveSource() {
        return moveSource;
    }

    public void setMoveSource(RevInfoKey moveSource) {
        this.moveSource = moveSource;
    }

    public RevInfoKey getMoveDest() {
        return moveDest;
    }

    public void setMoveDest(RevInfoKey moveDest) {
        this.moveDest = moveDest;
    }

    public Collection<String> getTags() {
        return tags;
    }

    public void setTags(Collection<String> tags) {
        this.tags = tags;
    }

    public List<String> getBranchPoints() {
        return branchPoints;
    }

    public void setBranchPoints(List<String> branchPoints) {
        this.branchPoints = branchPoints;
    }

    /**
     * ChangeSet.getReviewIds merges these ids from every revision of a changeset into a sorted
     * set.
     */
    public List<Integer> getReviewIds() {
        return reviewIds;
    }

    public void setReviewIds(List<Integer> reviewIds) {
        this.reviewIds = reviewIds;
    }

    /**
     * Returns the live list of diff hunks; setHunks replaces the list itself.
     */
    public List<Hunk> getHunks() {
        return hunks;
    }

    public void setHunks(List<Hunk> hunks) {
        this.hunks = hunks;
    }

    public File getTmpDiffAddedFile() {
        return tmpDiffAddedFile;
    }

    public void setTmpDiffAddedFile(File tmpDiffAddedFile) {
        this.tmpDiffAddedFile = tmpDiffAddedFile;
    }

    public File getTmpDiffRemovedFile() {
        return tmpDiffRemovedFile;
    }

    public void setTmpDiffRemovedFile(File tmpDiffRemovedFile) {
        this.tmpDiffRemovedFile = tmpDiffRemovedFile;
    }

    @Override
    public String toString() {
        // Joins path and revision with @; a missing path or revision prints as null.
        return path + "@" + revision;
    }
}
