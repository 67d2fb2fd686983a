/*
 * Applies edits from an AJAX request to an existing review. Setters stage the submitted values,
 * while the getters read the stored review. execute first rejects closed reviews, unknown projects
 * and users who may not modify files. Inside a transaction it compares each staged value with the
 * review, and each difference is logged, applied and marks the request as updated. Author,
 * moderator and reviewer roles are rebuilt into a fresh map that is handed to the review in one
 * call, and invitees are added or removed one by one. After commit, a ReviewUpdatedEventImpl
 * carrying the pre-edit snapshot is published only when something changed.
 */
package com.atlassian.crucible.actions.create;

import com.atlassian.crucible.actions.AjaxResponse;
import com.atlassian.crucible.actions.ReviewBaseAction;
import com.atlassian.crucible.event.ReviewUpdatedEventImpl;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.managers.InviteManager;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.ReviewMutableProperties;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.ISO8601DateHelper;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Strings;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

public class EditReviewDetailsAction extends ReviewBaseAction implements AjaxResponse {

    private String title;
    private Project project;
    private String description;
    /**
     * -1 means no new author was submitted; execute looks up a user only for values of 0 or more.
     */
    private int author = -1;
    /**
     * Same -1 convention as author, here for the moderator.
     */
    private int moderator = -1;
    private boolean allowJoin;
    /**
     * The complete desired reviewer id set. execute drops the reviewer role of any current
     * reviewer whose id is missing here, so an edit that submits no reviewers clears them all.
     */
    private IntSet selectedReviewers = new IntOpenHashSet();
    /**
     * The complete desired invitee set. Any current invitee not listed here is uninvited by
     * execute.
     */
    private Set<String> inviteReviewers = new HashSet<String>();
    private String dueDateString;
    /**
     * Working days before the due date for the reminder. Null means no reminder date is set.
     */
    private Integer reminderDays;
    private String parentReviewId;
    private String jiraIssueKey;

    /**
     * Null makes execute a read-only query returning "success". Otherwise, after saving, this
     * value itself is returned as the result name.
     */
    private String command;

    /**
     * Reported through AjaxResponse together with worked. It is set only on the failure paths of
     * execute.
     */
    private String errorMsg = "";
    private boolean worked = true;

    @Resource
    protected SPIUtils spiUtils;
    @Resource
    protected NotificationManager notificationManager;

    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    @Override
    public boolean isWorked() {
        return worked;
    }

    @Override
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Records a property change against the current review and the acting user, using the old and
     * new text forms.
     */
    protected void log(ReviewMutableProperties property, String oldValue, String newValue) {
        LogManager.logReviewPropertyChanged(property, getReview(), getCurrentUser(), oldValue, newValue);
    }

    /**
     * Reads the stored name, not the staged title, so the response shows what the review holds
     * after execute.
     */
    public String getTitle() {
        return getReview().getName();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private String projectKey;

    /**
     * Resolves the project on each call. execute rejects the request when this leaves project
     * null, quoting the raw key in the message.
     */
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
        this.project = projectManager.getProjectByKey(projectKey);
    }

    @Override
    public Project getProject() {
        return project;
    }

    public String getDescription() {
        return getReview().getDescription();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public FecruUser getIterationAuthor() {
        return getReview().getAuthor();
    }

    public void setNewAuthor(int author) {
        this.author = author;
    }

    public FecruUser getIterationModerator() {
        return getReview().getModerator();
    }

    public void setNewModerator(int moderator) {
        this.moderator = moderator;
    }

    /**
     * Accumulates into the set, so repeated ids collapse to one entry.
     */
    public void setReviewers(int[] vals) {
        for (int v : vals) {
            selectedReviewers.add(v);
        }
    }

    public void setInvitees(String[] vals) {
        inviteReviewers.addAll(Arrays.asList(vals));
    }

    public boolean isAllowJoin() {
        return getReview().isAllowReviewerToJoin();
    }

    public void setAllowJoin(boolean allowJoin) {
        this.allowJoin = allowJoin;
    }

    /**
     * Only stores the raw text. Parsing happens in execute, in the action's time zone.
     */
    public void setDueDateString(String dueDateString) throws ISO8601DateHelper.InvalidDateException {
        this.dueDateString = dueDateString;
    }

    public void setReminderDays(Integer reminderDays) {
        this.reminderDays = reminderDays;
    }

    public void setParentReviewId(String parentReviewId) {
        this.parentReviewId = parentReviewId;
    }

    public void setJiraIssueKey(String jiraIssueKey) {
        this.jiraIssueKey = jiraIssueKey;
    }

    public Set<String> getInviteReviewers() throws DbException {
        return getReview().getInvitees();
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * Treats null and "" as equal, so changed(null, "") is false while changed("a", null) is true.
     */
    private boolean changed(String newVal, String currentVal) {
        return !StringUtil.equalsWithNullsAsEmpty(newVal, currentVal);
    }

    /**
     * Hands the user's existing map entry (null when absent) plus the role flags to
     * ReviewParticipant.addToExistingRoles. This lets the author and moderator steps combine roles
     * for the same user.
     */
    private ReviewParticipant.ParticipantsRoles getTuple(Map<FecruUser, ReviewParticipant.ParticipantsRoles> newParticipants,
                                                         FecruUser user, boolean reviewer, boolean author, boolean moderator) {
        return ReviewParticipant.addToExistingRoles(newParticipants.get(user), user, reviewer, author, moderator);
    }

    /**
     * Returns an error message or null. It rejects linking a review to itself and any cycle: if B
     * descends from A, making B the parent of A is refused.
     */
    private String checkParentValid(Review child, Review parent) {
        if (child.getId().equals(parent.getId()))
            return "Cannot link a review to itself.";
        if (parent.isDescendantOf(child))
            return parent.getPermaId() + " is a child of " + child.getPermaId() + " and so cannot be set as a parent.";
        return null;
    }


    /**
     * Returns "ajaxError" with errorMsg set on any rejection, "success" for a query, or the
     * command string after saving.
     */
    @Override
    public String execute() throws Exception {

        final Review review = getReview();

        // These three checks run before beginTx, so a rejection opens no transaction.
        if (review.getState().isClosedMetaState()) {
            errorMsg = "Cannot edit details of a closed review.";
            worked = false;
            return "ajaxError";
        }

        if (project == null) {
            errorMsg = "The project key " + projectKey + " does not refer to a valid project";
            worked = false;
            return "ajaxError";
        }

        if (!isFileModifiable()) {
            UserActionManager userActionManager = UserActionManager.getInstance();
            errorMsg = userActionManager.getAction(UserActionManager.ACTION_MOD_FILES).getPermissionViolationMsg();
            worked = false;
            return "ajaxError";
        }
        try {
            beginTx();

            // A query with no command: nothing is changed, and the getters then report the
            // review's current values.
            if (command == null) {
                commitTx();
                return "success";     // query command, return current set
            }

            boolean updated = false; // set to true if anything changed
            // Snapshot taken before any setter runs, so the published event carries the pre-edit
            // state. It must stay ahead of the first change.
            final ReviewData oldReviewData = spiUtils.createReviewData(review);

            if (changed(title, review.getName())) {
                log(ReviewMutableProperties.TITLE, review.getName(), title);

                review.setName(title);
                updated = true;
            }
            if (changed(description, review.getDescription())) {
                log(ReviewMutableProperties.DESCRIPTION, review.getDescription(), description);

                review.setDescription(description);
                updated = true;
            }
            // A primitive, compared directly rather than through changed; a request that never
            // sets allowJoin is read as false.
            if (review.isAllowReviewerToJoin() != allowJoin) {
                log(ReviewMutableProperties.ALLOW_JOIN,
                        Boolean.toString(review.isAllowReviewerToJoin()), Boolean.toString(allowJoin));

                review.setAllowReviewerToJoin(allowJoin);
                updated = true;

            }
            // A null or empty string clears the due date; anything else is parsed in the action's
            // time zone.
            Date dueDate = (Strings.isNullOrEmpty(dueDateString)) ? null
                            : ISO8601DateHelper.parseAsTimeZone(dueDateString, getTimeZoneForAction());
            Date oldDueDate = review.getDueDate();

            // Null-safe inequality: two nulls count as unchanged, while a null new date against a
            // stored one counts as a change.
            if ((dueDate == null && oldDueDate != null) || (dueDate != null && !dueDate.equals(oldDueDate))) {
                log(ReviewMutableProperties.DUE_DATE,
                        ISO8601DateHelper.toIsoDate(oldDueDate), ISO8601DateHelper.toIsoDate(dueDate));

                review.setDueDate(dueDate);
                updated = true;
            }

            // Derived from the submitted due date, moving back reminderDays working days;
            // reminderDays 3 gives the date three working days earlier. Clearing the due date or
            // the reminder days clears the reminder.
            Date reminderDate = (reminderDays != null && dueDate != null)
                                    ? ISO8601DateHelper.addWorkingDays(dueDate, -reminderDays, getTimeZoneForAction()) : null;
            Date oldReminderDate = review.getReminderDate();

            if ((reminderDate == null && oldReminderDate != null)
                    || (reminderDate != null && !reminderDate.equals(oldReminderDate))) {

                log(ReviewMutableProperties.REMINDER_DATE,
                        ISO8601DateHelper.toIsoDate(oldReminderDate), ISO8601DateHelper.toIsoDate(reminderDate));

                review.setReminderDate(reminderDate);
                updated = true;
            }

            final Review parentReview = review.getParentReview();
            // "" stands for no parent, so a missing parentReviewId compares equal to it through
            // changed and is left alone.
            final String currentParentReviewId = (parentReview == null) ? "" : parentReview.getPermaId();

            if (changed(parentReviewId, currentParentReviewId)) {
                if (Strings.isNullOrEmpty(parentReviewId)) {
                    getReview().setParentReview(null);
                    updated = true;
                } else {
                    final Review newParent = reviewManager.getReviewByPermaId(parentReviewId);
                    // Returns before commitTx, so edits already applied in this request are left
                    // to rollbackTxIfNotCommited in the finally block.
                    if (newParent == null) {
                        errorMsg = "Review " + parentReviewId + " doesn't exist";
                        worked = false;
                        return "ajaxError";
                    }
                    errorMsg = checkParentValid(getReview(), newParent);
                    if (errorMsg != null) {
                        worked = false;
                        return "ajaxError";
                    }
                    LogManager.logReviewPropertyChanged(ReviewMutableProperties.PARENT_REVIEW, getReview(), getCurrentUser(),
                            getReview().getParentReview() != null ? getReview().getParentReview().getPermaId() : null, parentReviewId);
                    getReview().setParentReview(newParent);
                    updated = true;
                }
            }

            // Without link permission, a submitted key change is ignored without any error.
            if (hasJiraLinkPermission() && changed(jiraIssueKey, review.getJiraIssueKey())) {
                if (Strings.isNullOrEmpty(jiraIssueKey)) {
                    log(ReviewMutableProperties.JIRA_KEY, review.getJiraIssueKey(), "");

                    review.setJiraIssueKey(null);
                    updated = true;
                } else {
                    try {
                        // The key is stored only when the lookup returns non-null; a null result
                        // leaves the key as it was and reports no error. A RemoteJiraException
                        // aborts the whole edit.
                        if (jiraIssueService.getJiraIssueAggregateExceptions(jiraIssueKey, getQueryContext()) != null) {
                            log(ReviewMutableProperties.JIRA_KEY, review.getJiraIssueKey(), jiraIssueKey);
                            review.setJiraIssueKey(jiraIssueKey);
                            updated = true;
                        }
                    } catch (RemoteJiraException aggregateException) {
                        errorMsg = aggregateException.getMessage();
                        worked = false;
                        return "ajaxError";
                    }
                }
            }

            // Built from scratch and passed to setParticipants at the end, so only users placed
            // here are handed on as participants.
            Map<FecruUser, ReviewParticipant.ParticipantsRoles> newParticipants = new HashMap<FecruUser, ReviewParticipant.ParticipantsRoles>();

            // Keeps the current author unless a different licensed user was requested.
            // Notifications go out only while the review is in review state.
            FecruUser authorToAdd = review.getAuthor();
            if (author >= 0) {
                final FecruUser newAuthor = userManager.getLicensedUser(author);
                if (newAuthor != null && !review.isAuthor((newAuthor))) {
                    if (review.getState().isReviewState()) {
                        notificationManager.noteGeneralMsg(review, getCurrentUser(), newAuthor,
                                "You have been assigned author of review " + getPermaId());
                        if (review.getAuthor() != null)
                            notificationManager.noteGeneralMsg(review, getCurrentUser(), review.getAuthor(),
                                "You have been replaced as author of review " + getPermaId() + " by " + newAuthor.getDisplayName());
                    }
                    log(ReviewMutableProperties.AUTHOR,
                            review.getAuthor() != null ? review.getAuthor().getUsername() : null, newAuthor.getUsername());

                    updated = true;

                    authorToAdd = newAuthor;
                }
            }
            // The author goes in first, so getTuple starts from an empty entry for them.
            if (authorToAdd != null)
                newParticipants.put(authorToAdd, getTuple(newParticipants, authorToAdd, false, true, false));

            // Same as the author step. If the moderator is also the author, getTuple merges the
            // moderator role into that user's existing entry.
            FecruUser moderatorToAdd = review.getModerator();
            if (moderator >= 0) {
                final FecruUser newModerator = userManager.getLicensedUser(moderator);
                if (newModerator != null && !review.isModerator(newModerator)) {
                    if (review.getState().isReviewState()) {
                        notificationManager.noteGeneralMsg(review, getCurrentUser(), newModerator,
                                "You have been made moderator of review " + getPermaId());
                        if (review.getModerator() != null)
                            notificationManager.noteGeneralMsg(review, getCurrentUser(), review.getModerator(),
                                "You have been replaced as moderator of review " + getPermaId() + " by " + newModerator.getDisplayName());
                    }
                    log(ReviewMutableProperties.MODERATOR,
                            review.getModerator() != null ? review.getModerator().getUsername() : null, newModerator.getUsername());

                    updated = true;

                    moderatorToAdd = newModerator;
                }
            }
            if (moderatorToAdd != null) {
                newParticipants.put(moderatorToAdd, getTuple(newParticipants, moderatorToAdd, false, false, true));
            }

            // Copied so the loop works over a fixed set of the current reviewers.
            Set<FecruUser> reviewers = new HashSet<FecruUser>(review.getReviewers());
            for (FecruUser user : reviewers) {
                // A dropped reviewer is never put into the map as a reviewer. Kept reviewers are
                // added only when absent, so an entry already made for the author or moderator is
                // not overwritten.
                if (!selectedReviewers.contains(user.getId())) {
                    updated = true;

                    LogManager.logReviewReviewerRemove(review, getCurrentUser(), user,
                            review.getState().isReviewState());

                    if (review.getState().isReviewState()) {
                        notificationManager.noteGeneralMsg(review, getCurrentUser(), user,
                                "You have been removed as a reviewer in review " + getPermaId());
                    }
                } else {
                    if (!newParticipants.containsKey(user))
                        newParticipants.put(user, new ReviewParticipant.ParticipantsRoles(user, true, false, false));
                }
            }
            // Newly selected users must be allowed reviewers for the target project. Those who are
            // not are only logged as a warning, and the edit still succeeds.
            for (int reviewer : selectedReviewers) {
                final FecruUser user = userManager.getUserById(reviewer);
                if (!reviewers.contains(user)) {
                    if (projectManager.isAllowedReviewer(project, user)) {
                        if (!newParticipants.containsKey(user))
                            newParticipants.put(user, new ReviewParticipant.ParticipantsRoles(user, true, false, false));

                        updated = true;

                        LogManager.logReviewReviewerAdd(review, getCurrentUser(), user,
                                review.getState().isReviewState());

                        if (review.getState().isReviewState()) {
                            notificationManager.noteGeneralMsg(review, getCurrentUser(), user,
                                    "You have been added as a reviewer in " + getPermaId());
                        }
                    } else {
                        Logs.APP_LOG.warn(String.format("User %s is not in the list of allowed reviewers for project %s and " +
                                "therefore cannot be added to review %s.",
                                user.getUsername(), project.getProjKey(), getPermaId()));
                    }
                }
            }
            review.setParticipants(newParticipants);


            // Iterating over a copy lets removeInviteReviewer change the review's invitees without
            // disturbing this loop.
            Set<String> invitees = new HashSet<String>(review.getInvitees());

            for (String i : invitees) {
                if (!inviteReviewers.contains(i)) {
                    review.removeInviteReviewer(i);
                    updated = true;

                    InviteManager.sendUninviteEmail(i, review);
                    LogManager.logReviewInvitationCancelled(review, getCurrentUser(), i);
                }
            }
            for (String i : inviteReviewers) {
                if (!invitees.contains(i)) {
                    // Each returned message is logged as an invite error, and the invitation
                    // itself is logged only when there are none. updated is set either way.
                    final List<String> messages = InviteManager.inviteReviewer(i, review, getCurrentUser());
                    updated = true;

                    for (String message : messages) {
                        LogManager.logReviewReviewerInviteError(review, getCurrentUser(), message);
                    }
                    if (messages.isEmpty()) {
                        LogManager.logReviewInvitation(review, getCurrentUser(), i);
                    }
                }
            }

            // The project move comes last among the changes; a DbException aborts and leaves the
            // earlier edits uncommitted.
            if ((project != null) && (!project.equals(review.getProject()))) {
                try {
                    projectManager.moveReviewToProject(review, project);
                    updated = true;
                } catch (DbException e) {
                    errorMsg = "Problem moving review to new project: " + e.getMessage();
                    worked = false;
                    return "ajaxError";
                }
            }

            // Commit comes before publishing, so the event is raised only for saved changes.
            commitTx();

            if (updated) {
                eventPublisher.publish(new ReviewUpdatedEventImpl(review.getPermId(), getCurrentUserData(), oldReviewData));
            }

            return command;
        } finally {
            rollbackTxIfNotCommited();
        }
    }
}
