/*
 * Declares the conversions from the review model into service data: whole reviews, states, file
 * and commit types, content URLs and revision data. It also declares the same user lookups,
 * conversions and repository access checks that SPIUserUtils declares. Several lookups come in
 * pairs, one of which takes an explicit CrucibleUserManager.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.data.FisheyeReviewItemData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItemRevisionData;
import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.util.Collection;
import java.util.Set;

/**
 * Turns the model of reviews into the data the services hand out.
 */
public interface SPIUtils {
    ReviewData createReviewData(Review review);

    ReviewData.Builder applyToReviewBuilder(ReviewData.Builder reviewBuilder, Review review);

    ReviewData.State modelStateToDataState(State state);

    FisheyeReviewItemData.FileType asFileType(String type);

    FisheyeReviewItemData.CommitType asCommitType(CrucibleRevision fileRevision);

    /**
     * A content URL can come from a Patch or from an FRXRevision, and each source has its own
     * method.
     */
    String createPatchContentUrlFromPatch(Patch patch);

    String createRevisionContentUrlFromFRX(FRXRevision revision);

    /**
     * There are two overloads: this one states whether the revision's source is a patch, and the
     * other leaves that to the implementation.
     */
    ReviewItemRevisionData createRevisionData(FRXRevision frxRevision, boolean isPatchSource);

    ReviewItemRevisionData createRevisionData(FRXRevision frxRevision);

    FecruUser getUserFromPrincipal(Principal principal);

    /**
     * The overloads with a CrucibleUserManager let the caller pick which user manager resolves the
     * principal or the name.
     */
    FecruUser getUserFromPrincipal(Principal principal, CrucibleUserManager userManager);

    FecruUser getUserByName(String name);

    FecruUser getUserByName(String name, CrucibleUserManager userManager);

    Set<UserData> crucibleUsersToUserDataSet(Collection<FecruUser> users);

    Set<FecruUser> userDataCollectionToCrucibleUserSet(Collection<UserData> userData);

    UserData createUserData(FecruUser user);

    ReviewerData createReviewerData(FecruUser user, boolean completed);

    ReviewerData createReviewerData(ReviewParticipant reviewer);

    FecruUser getUser(UserData userData);

    boolean hasPermissionToAccess(RepositoryHandle repositoryHandle);

    void requireUserHasPermissionToAccess(String repositoryName);
}
