/*
 * Holds a review item's permanent id and the set of its participants, each paired with a flag for
 * whether that participant has completed the item; the nested ParticipantStatus fixes one user and
 * that flag at construction.
 */
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;
import java.util.Set;

/**
 * An item of a review (a file with its revisions), with who of the participants has read it.
 */
public class ReviewItemData {
    private PermId<ReviewItemData> permId;
    private Set<ParticipantStatus> participants;

    public PermId<ReviewItemData> getPermId() {
        return permId;
    }

    public Set<ParticipantStatus> getParticipants() {
        return participants;
    }

    protected ReviewItemData(String permId, Set<ParticipantStatus> participants) {
        // A null id string gives a null PermId rather than a wrapped null; any other string is
        // wrapped as given, with no check of its form.
        this.permId = permId == null ? null : new PermId<ReviewItemData>(permId);
        this.participants = participants;
    }

    public static class ParticipantStatus {
        private final UserData user;
        private final boolean completed;

        public ParticipantStatus(UserData user, boolean completed) {
            this.user = user;
            this.completed = completed;
        }

        public UserData getUser() {
            return user;
        }

        public boolean isCompleted() {
            return completed;
        }
    }
}
