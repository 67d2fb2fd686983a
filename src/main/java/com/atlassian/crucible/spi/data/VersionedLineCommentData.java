/*
 * Extends the common comment data with the review item a comment belongs to and where in it the
 * comment sits. The full constructor hands all shared fields to CommentData and stores the item id
 * and the from and to line ranges. The short constructor gives just a message and a draft flag.
 * The per-revision line range list is filled only through its setter.
 */
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A comment on a review item: on the item as a whole, or on line ranges of up to two of its revisions.
 */
public class VersionedLineCommentData extends CommentData {
    private PermId<ReviewItemData> reviewItemId;
    private String fromLineRange;
    private String toLineRange;
    /**
     * Starts null in both constructors and changes only through setLineRanges.
     */
    private List<LineRangeDetail> lineRanges;

    public PermId<ReviewItemData> getReviewItemId() {
        return reviewItemId;
    }

    public String getFromLineRange() {
        return fromLineRange;
    }

    public void setFromLineRange(String fromLineRange) {
        this.fromLineRange = fromLineRange;
    }

    public String getToLineRange() {
        return toLineRange;
    }

    public void setToLineRange(String toLineRange) {
        this.toLineRange = toLineRange;
    }

    public List<LineRangeDetail> getLineRanges() {
        return lineRanges;
    }

    public void setLineRanges(List<LineRangeDetail> lineRanges) {
        this.lineRanges = lineRanges;
    }

    public VersionedLineCommentData(String message, boolean draft) {
        // Leaves the item id and both line ranges null. Only the message and the draft flag are
        // given; the deleted and both defect flags are false, and every other shared field is
        // null.
        super(message, null, draft, false, false, false, null, null, null, null, null, null, null);
    }

    public VersionedLineCommentData(PermId<ReviewItemData> reviewItemId, String message, String messageAsHtml, boolean draft,
                                    boolean deleted, boolean defectRaised, boolean defectApproved, Status readStatus,
                                    UserData user, Date createDate, String fromLineRange, String toLineRange,
                                    String permaId, List<GeneralCommentData> replies, Map<String, CustomFieldData> metrics,
                                    String parentCommentId) {
        super(message, messageAsHtml, draft, deleted, defectRaised, defectApproved, readStatus, user, createDate, permaId,
                replies, metrics, parentCommentId);
        this.reviewItemId = reviewItemId;
        this.fromLineRange = fromLineRange;
        this.toLineRange = toLineRange;
    }

    /** A line range ("3-7", or several joined by commas) of one revision of the item. */
    public static class LineRangeDetail {
        private final String revision;
        /**
         * Kept as the text given, with no parsing or check of its format.
         */
        private final String range;

        public LineRangeDetail(String revision, String range) {
            this.revision = revision;
            this.range = range;
        }

        public String getRevision() {
            return revision;
        }

        public String getRange() {
            return range;
        }
    }
}
