package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.ReviewParticipant;

/**
 * Turns users and participants into their service data.
 */
public interface SPIUserUtils {
    UserData createUserData(FecruUser user);

    ReviewerData createReviewerData(ReviewParticipant reviewer);
}
