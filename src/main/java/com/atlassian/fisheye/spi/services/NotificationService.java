package com.atlassian.fisheye.spi.services;

import com.atlassian.fisheye.spi.data.NotificationData;

/**
 * Sends notifications to users by mail.
 */
public interface NotificationService {
    /**
     * Recipients without a mail address get nothing.
     */
    void notify(NotificationData notification);
}
