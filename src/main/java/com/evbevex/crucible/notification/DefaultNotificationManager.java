/*
 * Records notification events and queries or deletes Notification rows with HQL on the current
 * Hibernate session, and class-level @Transactional wraps each public method. Each event is saved
 * and then asked to notify, either its own recipients or the given users. Stale-notification
 * cleanup and reminder firing run their work inside txTemplate. Reminders are published as
 * ReviewReminderEvent through eventPublisher for reviews whose reminder time falls in the most
 * recent whole hour.
 */
package com.evbevex.crucible.notification;

import com.atlassian.crucible.event.ReviewReminderEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.hibernate.CurrentSessionProvider;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.util.HqlBatchedInClauseHelper;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.mail.Mailer;
import com.google.common.base.Function;

import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manages Crucible notifications.
 */
@Transactional
@AvailableToPlugins(value = NotificationManager.class)
@Service("notificationManager")
public class DefaultNotificationManager implements NotificationManager {

    private final EventPublisher eventPublisher;
    private final Mailer mailer;
    private final TxTemplate txTemplate;
    private final CurrentSessionProvider currentSessionProvider;

    @Autowired
    public DefaultNotificationManager(final EventPublisher eventPublisher,
                                      Mailer mailer,
                                      TxTemplate txTemplate,
                                      CurrentSessionProvider currentSessionProvider) {
        this.eventPublisher = eventPublisher;
        this.mailer = mailer;
        this.txTemplate = txTemplate;
        this.currentSessionProvider = currentSessionProvider;
    }

    @Override
    public List<Notification> getNotifications(final boolean toSend, final Long afterDate) {
        String queryString = "from Notification as notification inner join fetch notification.noteStore";

        if (toSend || afterDate != null) {
            queryString += " where ";
        }
        if (toSend) {
            queryString += "(notification.email = :immediate or notification.email = :batch)";
            if (afterDate != null) {
                queryString += " and ";
            }
        }
        if (afterDate != null) {
            queryString += "notification.noteStore.createDateTime > :startDate";
        }
        final Query q = session().createQuery(queryString);
        // Parameters are bound under the same conditions that added their clauses, so the query
        // text and its bindings always agree.
        if (toSend) {
            q.setInteger("immediate", DeliverySchedule.IMMEDIATE);
            q.setInteger("batch", DeliverySchedule.BATCH);

        }
        if (afterDate != null) {
            q.setLong("startDate", afterDate);
        }
        return q.list();
    }

    @Override
    public void deleteStaleNotifications() {
        try {
            // This runs in two steps. It first collects the ids of SENT notifications whose
            // event's review is dead, closed or rejected, then deletes those ids through the
            // batched in-clause helper.
            txTemplate.execute(status -> {
                Logs.APP_LOG.debug("Processing notification cleanup");
                Query q = session()
                        .createQuery("select notification.id from Notification notification, Review review, NotificationEventBase event where"
                                + " notification.noteStore = event and notification.email = :email"
                                + " and event.review = review and (review.stateName = :deadState or review.stateName = :closedState or review.stateName = :rejectedState)");


                q.setInteger("email", DeliverySchedule.SENT);
                q.setString("deadState", StateManager.INSTANCE.getDeadState().getName());
                q.setString("closedState", StateManager.INSTANCE.getClosedState().getName());
                q.setString("rejectedState", StateManager.INSTANCE.getRejectedState().getName());
                final List<Integer> recipients = HibernateUtil.typedList(q);
                long start = System.currentTimeMillis();
                q = session().createQuery("delete Notification n where n.id in (:ids)");
                HqlBatchedInClauseHelper<Integer> helper = new HqlBatchedInClauseHelper<Integer>(q, "ids", recipients);
                helper.executeUpdate();
                Logs.APP_LOG.debug("Deleted " + recipients.size() + " stale notifications in " + (System.currentTimeMillis() - start) + "ms");
                return null;
            });
        } catch (Exception e) {
            Logs.APP_LOG.error("Error while processing notification cleanups: ", e);
        } finally {
            session().close();
        }
    }

    @Override
    public List<Notification> getRelatedNotifications(final Notification notification) {
        // A notification whose event has no review is its own only relative.
        final Review review = notification.getEvent().getReview();
        if (review == null) {
            return Collections.singletonList(notification);
        }
        // The result holds every pending notification, immediate or batch, for the same user on
        // the same review. It includes the given notification itself when that one is still
        // pending.
        final Query q = session().createQuery("from Notification where (email = :immediate or email = :batch) and user = :user and noteStore.review = :review");
        q.setInteger("immediate", DeliverySchedule.IMMEDIATE);
        q.setInteger("batch", DeliverySchedule.BATCH);
        q.setEntity("user", notification.getUser());
        q.setEntity("review", review);
        List<Notification> list = HibernateUtil.typedList(q);
        // Each loaded event has its Spring dependencies wired before the list is returned.
        for (Notification n : list) {
            SpringContext.autowireObject(n.getEvent());
        }

        return list;
    }


    private Session session() {
        return currentSessionProvider.currentSession();
    }

    @Override
    public void noteGeneralMsg(final Review review, final FecruUser user, final FecruUser to, final String message) {
        // The event is saved before notifying. A null recipient calls the no-argument doNotify,
        // otherwise only the given user is notified.
        final NotificationEvent note = new GeneralNotificationEvent(user, review, message);
        session().save(note);
        if (to == null) {
            note.doNotify();
        } else {
            note.doNotify(to);
        }
    }

    @Override
    public void noteFRXRevisionAdded(final Review review, final FRXRevision frxRev, FecruUser user) {
        // Reviews in a draft state get no event at all, and nothing is saved.
        if (!review.getState().isDraftState()) {
            final NotificationEvent note = new RevisionAddedNotificationEvent(user, review, frxRev);
            session().save(note);
            note.doNotify();
        }
    }

    @Override
    public void notePluginMsg(final FecruUser actioner, final Set<FecruUser> recipients, String groupType, String subject, String htmlBody, String textBody) {
        final NotificationEvent note = new PluginNotificationEvent(actioner, groupType, subject, htmlBody, textBody);
        session().save(note);
        // One event is saved and doNotify runs once per recipient. An empty set saves the event
        // without notifying anyone.
        for (FecruUser recipient : recipients) {
            note.doNotify(recipient);
        }
    }

    @Override
    public void doShareContent(final ShareContentNotificationEvent notificationEvent) {
        session().save(notificationEvent);
        notificationEvent.doNotify();
    }

    @Override
    public void deleteNotifications(final Review review) {
        final Session session = session();
        // Notifications pointing at the review's events are removed before the events themselves,
        // so no Notification is left referring to a deleted event.
        Query q = session.createQuery("delete Notification notification where notification.noteStore in (select event from NotificationEventBase event where event.review = :review)");
        q.setEntity("review", review);
        q.executeUpdate();

        q = session.createQuery("delete NotificationEventBase event where event.review = :review");
        q.setEntity("review", review);
        q.executeUpdate();
    }

    @Override
    public void findAndFireReminders() {
        // No reminders are sent unless the mailer is configured.
        if (!mailer.isConfigured()) {
            return;
        }

        // Example: at 14:37:12.500, now becomes 14:00:00.000 and last becomes 13:00:00.000.
        // Reviews with a reminder time in (13:00, 14:00] are selected, and because the lower bound
        // is exclusive, consecutive hour windows share no instant.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        long now = calendar.getTimeInMillis();

        calendar.add(Calendar.HOUR, -1);
        final long last = calendar.getTimeInMillis();

        txTemplate.execute(status -> {
            // Only reviews with a due date, in the review state and of type REVIEW are considered.
            Query query = session()
                    .createQuery("from Review review where review.dueDateTime is not null and review.stateName = :stateName"
                            + " and review.reviewType = :reviewType and (:min < review.reminderDateTime and review.reminderDateTime <= :max)")
                    .setLong("min", last)
                    .setLong("max", now)
                    .setString("stateName", StateManager.INSTANCE.getReviewState().getName())
                    .setInteger("reviewType", Review.ReviewType.REVIEW.getId());

            // Results are walked through an iterator rather than loaded as a list. One
            // ReviewReminderEvent is published per review, carrying its perm id.
            HibernateUtil.withIterator(query, new Function<Iterator<Review>, Void>() {
                @Override
                public Void apply(Iterator<Review> it) {
                    while (it.hasNext()) {
                        final Review review = it.next();
                        eventPublisher.publish(new ReviewReminderEvent(review.getPermId(), null));
                    }
                    return null;
                }
            });
            return null;
        });
    }
}
