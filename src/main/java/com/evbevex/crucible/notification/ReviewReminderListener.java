/*
 * Sends review reminders in two ways. Once start is called, a daemon Timer has
 * notificationManager.findAndFireReminders run at the top of every hour. Separately, onReminder
 * mails one review's reminder inside a transaction whenever a ReviewReminderEvent is published.
 * The listener registers itself with the publisher in its constructor, so events reach it even
 * before start. stop cancels the Timer for good, so calling start after stop throws
 * IllegalStateException, and calling start twice schedules two hourly runs.
 */
package com.evbevex.crucible.notification;

import com.atlassian.crucible.event.ReviewReminderEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.logging.Logs;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Mails the reminder of a review when its reminder event is published, and has the notification manager look for
 * due reminders at the start of every hour.
 */
public class ReviewReminderListener {
    private final ReviewManager reviewManager;
    private final NotificationManager notificationManager;
    private final TxTemplate txTemplate;
    /**
     * A daemon thread, so a pending hourly run does not keep the JVM alive.
     */
    private final Timer timer = new Timer("review reminders", true);

    public ReviewReminderListener(EventPublisher eventPublisher, ReviewManager reviewManager,
                                  NotificationManager notificationManager, TxTemplate txTemplate) {
        this.reviewManager = reviewManager;
        this.notificationManager = notificationManager;
        this.txTemplate = txTemplate;
        eventPublisher.register(this);
    }

    /** Starts the hourly look for due reminders. */
    public void start() {
        // Rounds down to the current hour and then adds one: at 14:37:12.500 the fields give
        // 14:00:00.000, and the first run is at 15:00:00.000.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.MILLISECOND, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MINUTE, 0);
        next.add(Calendar.HOUR, 1);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // An exception thrown out of a TimerTask would end the Timer's thread and
                    // every later run, so runtime failures are logged instead.
                    notificationManager.findAndFireReminders();
                } catch (RuntimeException e) {
                    Logs.APP_LOG.error("Could not send review reminders", e);
                } finally {
                    // Closes the Hibernate session after every run, even a failed one.
                    HibernateUtil.closeSession();
                }
            }
        }, next.getTime(), 3600 * 1000L);
    }

    public void stop() {
        timer.cancel();
    }

    @EventListener
    public void onReminder(ReviewReminderEvent event) {
        txTemplate.execute(status -> {
            // A perma id that finds no review sends nothing, and the transaction still completes.
            Review review = reviewManager.getReviewByPermaId(event.getReviewId().getId());
            if (review != null) {
                // A null sender marks a reminder sent by its date rather than by a user.
                FecruUser sender = null;
                ReviewReminderNotificationEvent reminder = new ReviewReminderNotificationEvent(sender, review);
                // The event is saved in the current session before its mails go out to the
                // reviewers who have not completed.
                HibernateUtil.currentSession().save(reminder);
                reminder.doNotify(reminder.getDefaultRecipients());
            }
            return null;
        });
    }
}
