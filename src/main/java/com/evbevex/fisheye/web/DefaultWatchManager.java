/*
 * Watches let users follow repository paths. They are stored through a DAO, each write in its own
 * transaction, and a background daemon thread checks them and emails the matching changesets.
 * Repository-update events queue the repository name, and a daily timer only raises a flag; the
 * checker thread handles both. For each watch it acts as the watch owner and searches the activity
 * between the watch's last check and the revision cache's last change. It saves the progress
 * markers back on the watch, then renders a FreeMarker template into either one mail per changeset
 * or one digest mail. The constructor builds the checker and timer, afterPropertiesSet starts
 * them, stop cancels them, and init/release attach and detach the event listener.
 */
package com.evbevex.fisheye.web;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.template.TemplateManager;
import com.atlassian.fecru.user.EffectiveUserProviderImpl;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fecru.user.FecruUserDAO;
import com.atlassian.fecru.user.UserProfile;
import com.atlassian.fisheye.activity.ActivityItem;
import com.atlassian.fisheye.activity.ActivityItemList;
import com.atlassian.fisheye.activity.ActivityItemManager;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.event.RepositoryUpdatedEvent;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.fisheye.spi.data.MailMessageData;
import com.atlassian.fisheye.web.NavBuilder;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.notification.batch.creators.EmailTemplateRender;
import com.evbevex.crucible.util.FreemarkerUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.ConfigUtil;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.mail.Mailer;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.web.tags.ExpressionUtil;
import com.evbevex.fisheye.web.util.CheckinCommentFormatter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;

import static com.evbevex.fisheye.logging.Logs.APP_LOG;

@Component("watchManager")
public class DefaultWatchManager implements WatchManager, InitializingBean {

    /**
     * Passed to the ActivitySearchMonitor constructor when that monitor is first created and
     * reused.
     */
    private long ACTIVITY_SEARCH_TIMEOUT = 1000;
    /**
     * Caps the number of activity items a single watch search may return.
     */
    private int MAX_ITEMS = 100;
    private ActivitySearchMonitor activitySearchMonitor;

    private final ActivityItemManager activityManager;
    private final TxTemplate txTemplate;
    private final WatchDAO watchDAO;
    private final FecruUserDAO userDAO;
    private final EventPublisher eventPublisher;
    private final WatchChecker watchChecker;
    private final RepositoryManager repositoryManager;
    private final CommitterUserMappingManager committerUserMappingManager;
    private final TemplateManager templateManager;
    private final Mailer mailer;
    private final Timer dailyWatchCheckTrigger;
    /**
     * Only records that stop was called, for isStopped; the worker thread ends through
     * watchChecker.cancel, not through this flag.
     */
    private boolean stopped = false;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the period of the daily watch timer.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    private static final String WATCH_TEMPLATE = "changeset-mail.ftl";
    private EffectiveUserProviderImpl effectiveUserProvider;

    /**
     * Template view of one changeset. Both URLs are fixed in the constructor and stay null when
     * the feature is off, and getCanComment/getCanCreateReview just test them for null.
     */
    public static class ChangeSetData implements com.evbevex.fisheye.web.WatchManager.ChangeSetData {
        private ChangeSet changeset;
        private final FecruUser mappedUser;
        private String commentUrlAbs;
        private String createReviewUrlAbs;

        public ChangeSetData(ChangeSet changeset, RepositoryEngine rep, FecruUser user) {
            this.changeset = changeset;
            mappedUser = user;
            commentUrlAbs = null;
            // The discussion URL is built only under Crucible and only when the repository allows
            // changeset discussions; otherwise it stays null and getCanComment is false.
            if (AppConfig.isCrucible()) {
                if (rep.getCfg().isAllowChangesetDiscussions()) {
                    commentUrlAbs = NavBuilder.changesetDiscussionAbs(null, changeset.getRepName(), changeset.getId());
                }
            }
            // The create-review URL is set only under Crucible; otherwise the field keeps its
            // default null.
            if (AppConfig.isCrucible()) {
                createReviewUrlAbs = NavBuilder.createReviewAbs(null, changeset.getRepName(), changeset.getId());
            }
        }

        public ChangeSet getCs() {
            return changeset;
        }

        /**
         * Returns a fresh iterator from the changeset's iterable on each call, so a template can
         * walk the revisions more than once.
         */
        public Iterator<? extends FileRevision> getRevisionsIterator() {
            return changeset.getRevisionsIterable().iterator();
        }

        public String getCommentUrlAbs() {
            return commentUrlAbs;
        }

        public boolean getCanComment() {
            return commentUrlAbs != null;
        }

        public String getCreateReviewUrlAbs() {
            return createReviewUrlAbs;
        }

        public boolean getCanCreateReview() {
            return createReviewUrlAbs != null;
        }

        @Override
        public FecruUser getMappedUser() {
            return mappedUser;
        }
    }

    /**
     * Runs on its own thread. repQueue is both the set of repositories awaiting a check and the
     * monitor that guards the daily flag and the stopping signal. Being a LinkedHashSet, it drops
     * duplicate names and hands out names oldest first.
     */
    class WatchChecker implements Runnable {
        private final Set<String> repQueue = new LinkedHashSet<String>();
        private boolean doDailyWatchCheck = false;
        private volatile boolean stopping = false;

        public void repositoryChanged(String repname) {
            synchronized (repQueue) {
                // Repeated events for a repository that is already waiting merge into one check;
                // notify wakes the single worker if it is waiting.
                if (!repQueue.contains(repname)) {
                    repQueue.add(repname);
                    repQueue.notify();
                }
            }
        }

        public void triggerCheckDailyWatches() {
            synchronized (repQueue) {
                // A flag rather than a queue entry, so several triggers before the worker runs
                // lead to one daily pass.
                doDailyWatchCheck = true;
                repQueue.notify();
            }
        }

        public void cancel() {
            synchronized (repQueue) {
                // Set under the lock before notify so a waiting worker wakes and sees it; volatile
                // lets the per-watch and per-repository loops read it without taking the lock.
                stopping = true;
                repQueue.notify();
            }
        }

        public void run() {
            int numExceptionsCaught = 0;
            watchLoop:
            for (; !stopping;) {
                try {
                    String rep = null;
                    synchronized (repQueue) {
                        // The loop re-tests the condition, so spurious wakeups and interrupts only
                        // lead back to waiting while there is no work.
                        while (!doDailyWatchCheck && repQueue.isEmpty()) {
                            try {
                                repQueue.wait();
                            }
                            catch (InterruptedException e) {
                                // shrug
                            }
                            // Stopping is tested here only after a wakeup; if work is already
                            // pending, the outer for condition ends the loop on the next pass.
                            if (stopping) {
                                break watchLoop; // exit top level loop
                            }
                        }

                        // Takes only the oldest queued repository per iteration and removes it
                        // under the lock. An event for that repository during the check re-queues
                        // it for another pass.
                        if (!repQueue.isEmpty()) {
                            rep = repQueue.iterator().next();
                            repQueue.remove(rep);
                        }
                    }

                    // process any updates out of sync, unless there are no more
                    if (doDailyWatchCheck) {
                        // The daily pass runs first and outside the lock, so update events can
                        // still be queued while it runs.
                        checkDailyWatches();
                        doDailyWatchCheck = false;
                    }
                    if (rep != null) {
                        APP_LOG.debug("watch check triggered for '" + rep + "'");
                        checkWatchesForRep(rep, true /* instant check */);
                    }
                    // Reset after every clean iteration, so the limit below counts consecutive
                    // failures only.
                    numExceptionsCaught = 0;
                }
                catch (Throwable e) {
                    APP_LOG.error("Exception caught while processing watches: " + e.getMessage(), e);
                    numExceptionsCaught++;
                    // On the 51st consecutive failure the loop ends and the thread exits; nothing
                    // here restarts it.
                    if (numExceptionsCaught > 50) {
                        APP_LOG.error("Too many consecutive exceptions encountered in watch processing. "
                                + "Watches will be stopped. Please report this problem by raising a Support Request"
                                + " in the Atlassian Support system");
                        break;
                    }
                }
            }
            APP_LOG.debug("Leaving watch thread");
        }

        /**
         * checks the watches for all repositories
         */
        private void checkDailyWatches() {
            // Visits every repository handle with instant=false, so only users whose watch mode is
            // non-zero are served. Cancellation is checked between repositories.
            for (RepositoryHandle rep : repositoryManager.getHandles()) {
                if (stopping) {
                    break;
                }
                checkWatchesForRep(rep, false);
            }
        }

        private void checkWatchesForRep(String rep, boolean instant) {
            checkWatchesForRep(repositoryManager.getRepository(rep), instant);
        }

        /**
         * Updates watches of this instant type (watchtype)
         *
         * @param repHandle
         * @param instant
         */
        private void checkWatchesForRep(RepositoryHandle repHandle, boolean instant) {

            APP_LOG.debug("checkWatchesForRep [" + repHandle + "] instant [" + instant + "]");
            // These early exits happen before Disposer.pushThreadInstance, so they need none of
            // the cleanup in the finally below.
            if (!mailer.isConfigured()) {
                return;
            }
            if (!repHandle.getCfg().isWatchesEnabled()) {
                return;
            }
            if (!repHandle.isRunning()) {
                return;
            }

            // create thread resources
            Disposer.pushThreadInstance();
            // Paired with the finally that closes the Hibernate session and pops the Disposer
            // instance pushed just above. Even the return on an unfinished index still goes
            // through it.
            try {
                RepositoryEngine repEngine = repHandle.acquireEngine();
                // Watches are skipped until the initial Crucible indexing completes; they are
                // retried on the next event or daily pass.
                if (!repEngine.getStatus().isInitialCrucibleIndexingComplete()) {
                    APP_LOG.debug("not checking watches on [" + repHandle.getName() + "]: still indexing.");
                    return;
                }
                List<Watch> repWatches = getWatchesForRep(repHandle.getName());
                UserManager um = AppConfig.getsConfig().getUserManager();
                APP_LOG.debug("checking " + repWatches.size() + " watches on '" + repHandle.getName() + "'");
                for (Watch watch : repWatches) {
                    if (stopping) {
                        return;
                    }
                    APP_LOG.debug("Processing watch [" + watch.toString() + "]");
                    // Builds a trusted login for the watch owner, marked as not an interactive
                    // login; null means the user can no longer be acted for.
                    UserLogin userLogin = um.createTrustedUserLogin(watch.getUser().getUsername(), true, /* not a login */false);
                    if (userLogin == null) {
                        // the user has since become deactivated or been removed. No point notifying them.
                        APP_LOG.debug("Found watch for effectively inactive user:" + watch.getUser()
                                + "]. BaseReviewNotification skipped for this user.");
                        continue;
                    }
                    if (!um.hasPermissionToAccess(userLogin, repHandle)) {
                        // can the user still see this repository? if not, skip.
                        APP_LOG.debug("user '" + userLogin.getUsername() + "' doesn't have perms to check watch on '"
                                + repHandle.getName() + "'");
                        continue;
                    }
                    FecruUser user = um.getLicensedUser(userLogin.getUsername());

                    try {
                        // Pushes the owner as the effective principal so the activity search and
                        // rendering run with that user's view. The finally pops it even on
                        // failure, keeping pushes and pops balanced.
                        effectiveUserProvider.pushEffectivePrincipal(userLogin, user);

                        UserProfile profile = user.getUserProfile();
                        APP_LOG.debug("User profile [" + profile + "]");
                        if (profile != null) {
                            // Watch mode 0 is served by update-triggered checks (instant true),
                            // and any other value by the daily pass. For example, mode 1 during an
                            // update check gives true == false, so the watch is skipped.
                            if (instant == (profile.getWatchMode() == 0)) {
                                List<ChangeSet> changesets = checkWatch(user, watch, repEngine, userLogin);
                                // Orders changesets by ChangeSet's natural ordering before they
                                // are mailed.
                                Collections.sort(changesets);
                                APP_LOG.debug("sending " + changesets.size() + " changesets");
                                if (changesets.size() > 0) {
                                    // The instant flag becomes the individual argument, so
                                    // update-triggered checks send one mail per changeset and
                                    // daily checks send one digest.
                                    sendEmailForChangesets(user, repEngine, watch.getPath().toString(), changesets, instant,
                                            watch.getConstraint());
                                }
                            } else {
                                APP_LOG.debug("Not checking watch of wrong type (at this time) " + profile.getWatchMode());
                            }
                        } else {
                            APP_LOG.warn("unable to load profile for user [" + user.getUsername() + "]");
                        }
                    } finally {
                        effectiveUserProvider.popEffectivePrincipal();
                    }
                }
            }
            catch (RepositoryHandle.StateException e) {
                // Raised when the repository stops between the isRunning test and acquiring its
                // engine; logged as a warning and retried later.
                APP_LOG.warn("Not checking watches for repository [" + repHandle.getName()
                        + "] at this time. Repository not running.");
            } catch (Exception e) {
                // Any other failure ends this repository's check but is not rethrown, so a daily
                // pass moves on to the next repository and run's failure counter does not grow.
                APP_LOG.error("Exception processing watches for repository [" + repHandle.getName() + "]", e);
            }
            finally {
                try {
                    // The nested finally pops the Disposer instance even if closing the session
                    // throws.
                    HibernateUtil.closeSession();
                }
                finally {
                    Disposer.popThreadInstance(); // release thread resources
                }
            }
        }
    }

    /**
     * Only wires dependencies and builds the checker and timer; no thread runs until
     * afterPropertiesSet.
     */
    @Autowired
    public DefaultWatchManager(TxTemplate txTemplate, WatchDAO watchDAO, FecruUserDAO userDAO,
                               EventPublisher eventPublisher,
                               @Qualifier("defaultActivityItemManager")
                               ActivityItemManager activityManager,
                               RepositoryManager repositoryManager,
                               CommitterUserMappingManager committerUserMappingManager,
                               TemplateManager templateManager,
                               Mailer mailer,
                               EffectiveUserProviderImpl effectiveUserProvider) {
        this.txTemplate = txTemplate;
        this.watchDAO = watchDAO;
        this.userDAO = userDAO;
        this.eventPublisher = eventPublisher;
        this.activityManager = activityManager;
        this.repositoryManager = repositoryManager;
        this.committerUserMappingManager = committerUserMappingManager;
        this.templateManager = templateManager;
        this.mailer = mailer;
        this.effectiveUserProvider = effectiveUserProvider;
        watchChecker = new WatchChecker();
        // A daemon timer thread, so it does not keep the JVM alive.
        dailyWatchCheckTrigger = new Timer("FE-WatchDaily", true);
    }

    /**
     * Starts the checker thread before scheduling the timer, so the first daily trigger always has
     * a running worker to wake.
     */
    public void afterPropertiesSet() throws Exception {
        Thread watchCheckerThread = new Thread(watchChecker, "FE-WatchChecker");
        watchCheckerThread.setDaemon(true);
        watchCheckerThread.start();
        // Timer.schedule with a period is fixed-delay. The first run is at the end of the current
        // day in the configured timezone, then every 24 hours; each run only sets the daily flag.
        dailyWatchCheckTrigger.schedule(new TimerTask() {
            public void run() {
                APP_LOG.debug("checking daily watches");
                watchChecker.triggerCheckDailyWatches();
            }
        }, DateHelper.getEndOfDay(new Date(), AppConfig.getsConfig().getTimezone()),
                ONE_DAY_MILLIS);
    }

    /**
     * Cancelling the checker also cuts short a check in progress, because its loops poll stopping
     * between watches and repositories; the cancelled Timer runs no further tasks.
     */
    public void stop() {
        stopped = true;
        watchChecker.cancel();
        dailyWatchCheckTrigger.cancel();
    }

    public boolean isStopped() {
        return stopped;
    }

    @PostConstruct
    public void init() {
        // Registration is what routes RepositoryUpdatedEvent to repositoryUpdated.
        eventPublisher.register(this);
    }

    @PreDestroy
    public void release() {
        eventPublisher.unregister(this);
    }

    @EventListener
    public void repositoryUpdated(RepositoryUpdatedEvent repositoryUpdatedEvent) {
        String repname = repositoryUpdatedEvent.getRepositoryName();
        APP_LOG.debug("Notifying watch thread about a change in [" + repname + "] repository ");
        watchChecker.repositoryChanged(repname);
    }


    public List<Watch> getWatchesForUser(final String username) throws DbException {
        final FecruUser user = userDAO.getByUsername(username);
        // Returns an immutable copy, so callers cannot alter what the DAO returned.
        return ImmutableList.copyOf(watchDAO.getWatchesForUser(user));
    }

    public Watch getWatch(String username, String rep, Path path) throws DbException {
        final FecruUser user = userDAO.getByUsername(username);
        return watchDAO.getWatchForUserRepPath(user, rep, path);

    }

    public Watch getWatch(String username, String rep, Path path, WaybackSpec constraint) throws DbException {
        final FecruUser user = userDAO.getByUsername(username);
        return watchDAO.getWatchForUserRepPathConstraint(user, rep, path, constraint);
    }

    public List<Watch> getWatchesForUser(FecruUser user) throws DbException {
        return ImmutableList.copyOf(watchDAO.getWatchesForUser(user));
    }

    public List<Watch> getWatchesForRep(final String rep) throws DbException {
        return ImmutableList.copyOf(watchDAO.getWatchesForRep(rep));
    }

    public Watch addWatch(String username, String rep, Path path) throws DbException {
        // A null constraint means no constraint; checkWatch and sendEmailForChangesets substitute
        // an empty WaybackSpec.
        return addWatch(username, rep, path, null);
    }

    public Watch addWatch(final String username, final String rep, final Path path,
                          final WaybackSpec constraint)
            throws DbException {
        // The delete and insert run in one transaction, so a replacement never leaves the key with
        // no watch, or with two.
        return txTemplate.execute(status -> {
            FecruUser user = userDAO.getByUsername(username);
            Watch watch = new Watch(user, rep, path, constraint);
            // Deleting by the new watch's key first makes re-adding the same user, repository,
            // path and constraint replace the old watch rather than duplicate it.
            watchDAO.deleteByKey(watch.getWatchKey());
            // Starting lastChecked at now means the first search begins 1 ms later, so history
            // from before the watch existed is never mailed.
            watch.setLastChecked(System.currentTimeMillis());
            watchDAO.add(watch);
            return watch;
        });
    }

    public void updateWatch(final Watch watch) throws DbException {
        // Runs in its own transaction; checkWatch calls it from the checker thread to save
        // progress markers.
        txTemplate.execute(new TxCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus status) throws Exception {
                watchDAO.update(watch);
                return null;
            }
        });

    }

    public boolean deleteWatch(long id) throws DbException {
        // execute returns the callback's Boolean result, which is cast and unboxed here.
        return (Boolean) txTemplate.execute(status -> watchDAO.delete(id));
    }

    public boolean deleteWatch(final String username, final String rep, final Path path,
                               final WaybackSpec constraint) throws DbException {
        return (Boolean) txTemplate.execute(status -> {
            FecruUser user = userDAO.getByUsername(username);
            // The key is derived from the same user, repository, path and constraint values that
            // addWatch builds a Watch from.
            String watchKey = Watch.watchKey(user, rep, path, constraint);
            return watchDAO.deleteByKey(watchKey);
        });
    }

    private ActivitySearchMonitor getActivitySearchMonitor() {
        // Created on first use and then reused for every watch search.
        if (activitySearchMonitor == null) {
            activitySearchMonitor = new ActivitySearchMonitor(ACTIVITY_SEARCH_TIMEOUT);
        }
        return activitySearchMonitor;
    }

    /**
     * Attempts to find some changesets matching this watch.
     *
     * @param user       The user who set up the watch
     * @param watch      Watch to be checked
     * @param rep        Repository that must contain the changesets
     * @param principal
     * @throws DbException
     */
    @SuppressWarnings({"ThrowableResultIgnored"})
    private List<ChangeSet> checkWatch(FecruUser user, Watch watch, RepositoryEngine rep, Principal principal)
            throws DbException {
        APP_LOG.debug("checking watch " + watch);

        // Stays empty when nothing changed or the search failed; otherwise it holds every
        // changeset found in the window.
        List<ChangeSet> changesets = new ArrayList<ChangeSet>();
        RevisionCache revCache = rep.getRevisionCache();
        long revLastMod = revCache.getLastModifiedDate();
        long currentCSN = revCache.getCacheSerialNumber();
        long lastChecked = watch.getLastChecked();

        APP_LOG.debug("revLastMod = " + revLastMod);
        APP_LOG.debug("currentCSN = " + currentCSN);
        APP_LOG.debug("lastChecked = " + lastChecked);

        unchecked:
        {
            // Nothing newer than the last check: the search is skipped, but lastChecked is still
            // rewritten and the watch saved below. Example: revLastMod 5000 and lastChecked 5000
            // break out here.
            if (revLastMod <= lastChecked) {
                break unchecked;
            }

            RevInfoKey lastRevisionSent = watch.getLastRevisionSent();
            FileRevision rev = null;

            if (lastRevisionSent != null) {
                // The saved revision key is used only if the cache serial number is unchanged
                // since it was stored; otherwise the window falls back to lastChecked.
                long lastCSN = watch.getCacheSerialOfLastRevisionSent();
                if (lastCSN != currentCSN) {
                    APP_LOG.debug("CSN changed, skipping lastRevisionSent");
                } else {
                    rev = revCache.getFileRevision(lastRevisionSent);
                }
            }
            // The window starts 1 ms after the later marker, so the revision already sent is
            // excluded. Example: revision date 1000 gives minDate 1001, with maxDate at
            // revLastMod.
            Date minDate = new Date((rev != null ? rev.getDate() : lastChecked) + 1);
            Date maxDate = new Date(revLastMod);

            ActivityItemSearchParams.Builder builder = new ActivityItemSearchParams.Builder();
            WaybackSpec wb = watch.getConstraint();
            if (wb == null) {
                wb = new WaybackSpec();
            }

            // detailed config of a search for the most recent changesets, conforming to whatever the watch is set on.
            builder.excludeCrucible().excludeExternals().includeFisheye().setWbFilter(wb).repository(
                    rep.getName()).minDate(minDate).maxDate(maxDate).path(rep.getName(),
                    watch.getPath()).timeZone(TimeZone.getTimeZone(getEffectiveTimezone(user))).maxItems(MAX_ITEMS);
            ActivitySearchMonitor monitor = getActivitySearchMonitor();
            ActivityItemSearchParams params = builder.build();
            ActivityItemList itemList;
            itemList = activityManager.findActivityItems(params, principal, monitor);

            // On any search error this returns an empty list before updating the watch, so
            // lastChecked stays put and the same window is searched again next time.
            if (!itemList.getExceptions().isEmpty()) {
                APP_LOG.warn("Errors retrieving activity for watch " + watch.toString());

                for (Exception e : itemList.getExceptions()) {
                    APP_LOG.debug("", e);
                }
                return changesets;
            }

            try {
                long lastRevDate = -1;
                // Progress markers move only when items were found. Each changeset contributes the
                // date of the first revision its iterator yields.
                if (itemList.getItems().size() > 0) {
                    // Find highest revision date
                    for (ActivityItem item : itemList.getItems()) {
                        if (item instanceof ChangeSetHolder) {
                            ChangeSet cs = ((ChangeSetHolder) item).getChangeset();
                            if (cs != null) {
                                changesets.add(cs);
                                Iterator<? extends FileRevision> it = cs.getRevisionsIterable().iterator();
                                if (it.hasNext()) {
                                    FileRevision fileRevision = it.next();
                                    long frDate = fileRevision.getDate();
                                    // Keeps the key of the newest such revision. Example: dates
                                    // 100, 300 and 200 leave the key from the changeset dated 300.
                                    if (frDate > lastRevDate) {
                                        lastRevDate = frDate;
                                        lastRevisionSent = fileRevision.getRevInfoKey();
                                    }
                                }
                            }
                        }
                    }
                    watch.setLastRevisionSent(lastRevisionSent);
                    watch.setCacheSerialOfLastRevisionSent(currentCSN);
                }
            }
            catch (Exception e) {
                // Changesets collected before the failure are still returned, and lastChecked
                // still advances below.
                APP_LOG.error("Exception running watch search", e);
            }
        }

        // Advances to the cache's last-modified date, not the wall clock, so the next check
        // compares like with like.
        watch.setLastChecked(revLastMod);
        APP_LOG.debug("updating watch " + watch);
        updateWatch(watch);
        return changesets;
    }

    private String getEffectiveTimezone(FecruUser user) {
        // Uses the user's profile timezone when set, else the configured default; the profile must
        // not be null here.
        return Optional.ofNullable(user.getUserProfile().getTimezone())
                .orElse(ConfigUtil.getDefaultTimezone());
    }

    /**
     * sends a changeset notification
     */
    @SuppressWarnings({"ThrowableResultIgnored"})
    private void sendEmailForChangesets(FecruUser user, RepositoryEngine rep, String watchpath,
                                        final List<ChangeSet> changesets, boolean individual, WaybackSpec wbSpec) {
        try {
            if (wbSpec == null) {
                wbSpec = new WaybackSpec();
            }
            // Without a recipient address no mail can be built, so the whole batch is dropped.
            if (user == null || user.getEmail() == null) {
                APP_LOG.debug("Could not sent watch mail for " + watchpath + ": no email address set.");
                return;
            }

            // Email format 1 selects the HTML template and content type; any other value gives
            // plain text.
            boolean isHtml = user.getUserProfile().getEmailFormat() == 1;

            String contentType;
            if (isHtml) {
                contentType = "text/html; charset=UTF-8";
            } else {
                contentType = "text/plain; charset=UTF-8";
            }

            Template csTmpl = templateManager.getFishEyeTemplate(WATCH_TEMPLATE, isHtml);

            BeansWrapper wrapper = BeansWrapper.getDefaultInstance();
            // The static model exposes CheckinCommentFormatter's static methods to the template
            // under the name commentFormatter.
            TemplateHashModel commentFormatter = (TemplateHashModel) wrapper.getStaticModels().get(
                    CheckinCommentFormatter.class.getName());

            // This model is shared by every mail in the batch; only changesets and size are
            // replaced per message.
            Map<String, Object> root = FreemarkerUtil.init();
            root.put("repname", rep.getName());
            root.put("repcfg", rep.getCfg());
            root.put("commentFormatter", commentFormatter);
            root.put("siteurl", AppConfig.getsConfig().getSiteURL());
            root.put("timezone", getEffectiveTimezone(user));
            root.put("watchpath", watchpath);
            root.put("appnametag", "FishEye");
            root.put("wbspec", wbSpec);

            if (individual) {
                for (ChangeSet cs : changesets) {
                    // Individual mode renders the template once per changeset, with a one-element
                    // list and size 1.
                    List<ChangeSetData> oneCs = new ArrayList<ChangeSetData>();
                    FecruUser mappedUser = getMappedUserForChangeset(cs);
                    oneCs.add(new ChangeSetData(cs, rep, mappedUser));
                    root.put("changesets", oneCs);
                    root.put("size", 1);
                    StringWriter msg = new StringWriter();
                    csTmpl.process(root, msg);
                    msg.flush();
                    String fromDisplayName = getFromDisplayName(
                            (mappedUser != null) ? mappedUser.getDisplayName() : cs.getAuthor());
                    String from = null;
                    // The committer's mapped address becomes the sender only when the mailer is
                    // not set to use its own from address and a mapping exists; otherwise null
                    // keeps the mailer's default.
                    if (!mailer.getUseFrom() && mappedUser != null) {
                        from = mappedUser.getEmail();
                    }
                    // Subject is the repository display name, ":/" and the watch path, then the
                    // changeset id and its comment formatted to width 80.
                    String subject = String.format("%s:/%s %s: %s", rep.getDisplayName(), watchpath, cs
                            .getDisplayId(), CheckinCommentFormatter.format(rep.getCfg(), cs.getComment(), cs
                            .getDateValue(), 80, false, false));
                    sendWatchEmail(contentType, user.getEmail(),
                            new EmailTemplateRender(templateManager).renderSubject(subject),
                            fromDisplayName, from, msg.toString());
                }
            } else {
                // Keeps author names unique and in first-seen order, so the first author leads the
                // From display name.
                Set<String> authors = new LinkedHashSet<String>();
                List<ChangeSetData> csDatas = new ArrayList<ChangeSetData>();
                for (ChangeSet cs : changesets) {
                    FecruUser mappedUser = getMappedUserForChangeset(cs);
                    csDatas.add(new ChangeSetData(cs, rep, mappedUser));
                    authors.add((mappedUser != null) ? mappedUser.getDisplayName() : cs.getAuthor());
                }
                root.put("changesets", csDatas);
                root.put("size", changesets.size());
                StringWriter msg = new StringWriter();
                csTmpl.process(root, msg);
                msg.flush();

                String fromDisplayName = getFromDisplayName(authors.toArray(new String[authors.size()]));
                // Digest subject: repository and path, then the changeset count and the singular
                // or plural word chosen by ExpressionUtil.pluralise.
                String subject = String.format("%s:/%s %s%s", rep.getDisplayName(), watchpath,
                        changesets.size(),
                        ExpressionUtil.pluralise(" change", " changes", changesets.size()));
                // A null from address leaves the sender to the mailer's default for digests.
                sendWatchEmail(contentType, user.getEmail(),
                        new EmailTemplateRender(templateManager).renderSubject(subject),
                        fromDisplayName, null, msg.toString());
            }
        }
        catch (DbException e) {
            // Logged only; the watch's markers were already saved, so these changesets are not
            // searched again. In individual mode, mails sent before the failure stay sent.
            APP_LOG.error("Exception loading info for user '" + user.getUsername() + "'", e);
        }
        catch (IOException | TemplateException e) {
            APP_LOG.error("Exception processing watch email template", e);
        }
    }

    /**
     * One name is returned as is. Several give the first name, " + ", the remaining count and a
     * pluralised word, e.g. three names start "Ann + 2". No names give null, which sendWatchEmail
     * treats as no display name.
     */
    protected String getFromDisplayName(String... authors) {
        int totalAuthors = authors.length;
        if (totalAuthors == 1) {
            return authors[0];
        } else if (totalAuthors > 1) {
            return authors[0] + " + " + (totalAuthors -1) + ExpressionUtil.pluralise(" other", " others", totalAuthors - 1);
        }
        return null;
    }

    private FecruUser getMappedUserForChangeset(ChangeSet cs) {
        try {
            // Null when no mapping exists or the lookup fails; callers then fall back to the raw
            // committer name.
            return committerUserMappingManager.getUserForCommitter(cs.getRepName(), cs.getAuthor());
        } catch (DbException e) {
            APP_LOG.warn("Could not retrieve user mapping for changeset author", e);
        }
        return null;
    }

    private void sendWatchEmail(String contentType, String email, String subject, String fromDisplayName, String fromEmail, String body) {
        MailMessageData msg = new MailMessageData();
        msg.addRecipient(email);
        msg.setSubject(subject);
        msg.setBodyText(contentType, body);
        // A null or empty sender or display name is not set, leaving the message's defaults.
        if (!Strings.isNullOrEmpty(fromEmail)) {
            msg.setFrom(fromEmail);
        }
        if (!Strings.isNullOrEmpty(fromDisplayName)) {
            msg.setFromDisplayName(fromDisplayName);
        }
        mailer.sendMessage(msg);
    }

}
