package com.evbevex.crucible.model;

import com.atlassian.crucible.configuration.metrics.FieldDefinition;
import com.atlassian.crucible.configuration.metrics.MetricsManager;
import com.atlassian.crucible.event.AllReviewersCompletedEventImpl;
import com.atlassian.crucible.event.AllReviewersNoLongerCompletedEventImpl;
import com.atlassian.crucible.event.ReviewerCompletedEventImpl;
import com.atlassian.crucible.event.ReviewerUncompletedEventImpl;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.crucible.spi.services.ReviewContentTooLargeException;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.jira.JiraIssueUtil;
import com.evbevex.crucible.CrucibleSysProps;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.managers.FRXCommentManager;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.model.managers.InlineCommentManager;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.ParticipantManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.StateChangeLogManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.model.managers.UnreadFileManager;
import com.evbevex.crucible.model.managers.impl.DefaultReviewManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.ObjectReference;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * A Review is a set of file revisions (held as FileRevisionExtraInfo objects) together with the users
 * taking part in it, each having one or more roles (author, moderator, reviewer).
 * <p/>
 * Each reviewer has a completion flag; once no reviewer is left uncompleted, all reviewers are
 * considered complete.
 *
 * @see FileRevisionExtraInfo
 * @see ReviewManager
 * @see Project
 * @see ReviewParticipant
 * @see FecruUser
 */
public class Review extends CommonListMixin implements CommentList, CustomFieldList {
    public static final String UNTITLED_REVIEW_NAME = "Untitled";

    public enum AttachMethod {
        DIFF_TO_PREVIOUS, ITERATION, SPECIFIC_DIFF, REVIEWED_DIFF, WHOLE_FILE, LAST_BRANCH_POINT, SINGLE_REVISION;

        /**
         * Returns the constant's name, e.g. "WHOLE_FILE".
         */
        public String getName() {
            return name();
        }
    }

    /**
     * Maximum length of a review name when shown truncated on a single line.
     */
    private static final int DISPLAY_TRUNCATE_LENGTH = 50;

    /**
     * New reviews are plain reviews unless a constructor sets another type.
     */
    private ReviewType type = ReviewType.REVIEW;
    private Integer id;
    private String reviewName = "no name";

    /**
     * The state is stored by name. stateOb caches the State looked up from it.
     */
    private String state = "Unknown";
    private State stateOb = null;
    private String description;
    private String summary;
    private Long createDate;
    private Long dueDate;
    private Long reminderDate;

    private Integer metricsVersion;

    private FecruUser creator = null;
    /**
     * Link to participants table in db. Set is never null.
     */
    private Set<ReviewParticipant> participants = new HashSet<ReviewParticipant>();
    /**
     * Invitees are held as address strings, not users, and a set keeps one entry per address.
     */
    private Set<String> invitees = new HashSet<String>();

    private Review parentReview;
    /**
     * Link to file source revisions in the database. Set is never null.
     */
    private Set<FileRevisionExtraInfo> frxs = new LinkedHashSet<FileRevisionExtraInfo>();
    private boolean allowReviewerToJoin = false;
    private Project project;
    private String jiraIssueKey;

    private Set<ReviewPermaId> permaIds = new HashSet<ReviewPermaId>();
    private ProjectManager projectManager;
    private UnreadFileManager unreadFileManager;

    //internal cache of the reviews author.
    private FecruUser cachedAuthor = null;

    //internal cache of the reviews moderator. May use indirection for lazy loading
    private ObjectReference<FecruUser> cachedModerator = null;

	/**
     * The default source selected for this review.
     */
    private String defaultSource;

    /**
     * Looked up on first use and then kept, as are the other managers below.
     */
    private EventPublisher eventPublisher;
    private StateChangeLogManager stateChangeLogManager;

    private EventPublisher getEventPublisher() {
        if (eventPublisher == null)
            eventPublisher = SpringContext.getComponent(EventPublisher.class, "eventPublisher");
        return eventPublisher;
    }

    private StateChangeLogManager getStateChangeLogManager() {
        if (stateChangeLogManager == null)
            stateChangeLogManager = SpringContext.getComponentByClass(StateChangeLogManager.class);
        return stateChangeLogManager;
    }

    public Review() {
        // Every constructor sets the create date, so getCreateDate can unbox it.
        setCreateDate(new Date());
    }

    /**
     * Simple constructor, starting the review in the first state.
     *
     * @param projectManager
     * @param project
     * @param type
     * @param name
     */
    public Review(ProjectManager projectManager, Project project, ReviewType type, String name) {
        // Starts in StateManager's first state.
        this(projectManager, project, type, name, StateManager.INSTANCE.getFirstState());
    }

    /**
     * Full constructor.
     *
     * @param projectManager
     * @param project
     * @param type
     * @param name
     * @param firstState
     */
    public Review(ProjectManager projectManager, Project project, ReviewType type, String name, State firstState) {
        this.type = type;
        this.projectManager = projectManager;
        this.project = project;
        setName(name);

        // setState keeps the state name and the State object in step.
        setState(firstState);
        setCreateDate(new Date());
    }


	public Set<ReviewPermaId> getPermaIdHistory() {
		return permaIds;
	}

    /**
     * @return Returns the permaIds as a set of permaId strings.
     */
    public Set<String> getPermaIdHistoryAsStrings() {
        Set<String> result = new HashSet<String>();
        for (ReviewPermaId permaId : permaIds) {
            result.add(permaId.toString());
        }
        return result;
    }

	public void setPermaIdHistory(Set<ReviewPermaId> permaId) {
		this.permaIds = permaId;
	}

	/**
	 * This method should NOT be used to get a review's permaId: use {@link #getPermId()} and {@link #getPermaId()}
	 * for that.
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Get the ID of this Review. To identify a Review by its perma id use the getPermId() method instead.
	 *
	 * @return review ID
	 * @see #getPermId()
	 * @see #getPermaId()
	 */
	public Integer getId() {
		return id;
    }

    /**
     * Adds the next permaId of the given project to this review's permaId history.
     */
    public void addPermaId(ProjectManager projectManager, Project project) {
        // Adds to the history; earlier perma ids stay in it.
        getPermaIdHistory().add(projectManager.getNextPermaId(project, this));
    }

    public ReviewType getType() {
        return type;
    }

    public void setType(ReviewType type) {
        this.type = type;
    }

    public boolean isSnippet() {
        return this.type == ReviewType.SNIPPET;
    }

    void setReviewType(int type) {
        // An unknown id gives a null type, since byId returns null for it.
        this.type = ReviewType.byId(type);
    }

    int getReviewType() {
        return type.getId();
    }

    public List<Review> getLinkedReviews() {
        List<Review> linked = new ArrayList<Review>();

        if (parentReview != null) {
            // The parent comes first, then the children.
            linked.add(parentReview);
        }

        linked.addAll(getChildReviews());
        return linked;
    }


    public Review getParentReview() {
        return parentReview;
    }

    public void setParentReview(Review parentReview) {
        this.parentReview = parentReview;
    }

    public List<Review> getChildReviews() {
        // Asks the review manager on each call; nothing is cached.
        return DefaultReviewManager.get().getReviewChildren(this);
    }
    /**
     * The getter for a relative linking string for a Review.
	 * Returns the permaId of the review's project if there is one, otherwise any other permaId,
	 * otherwise "CR-" followed by the review id.
	 * <p/>
	 * Do not use in setting ReviewData.reviewId on an SPI object, use getPermId() instead.
	 *
	 * @return the current link. Never null.
	 * @see #getPermId()
     */
    public String getPermaId() {
        String fallback = null;
        // Prefers the perma id of the review's current project. Otherwise it takes the first other
        // one in the set's iteration order.
        for (ReviewPermaId permaId : permaIds) {
            // getProject may fall back to the default project and store it.
            if (permaId.getPermaIdKey().getProjKey().equals(getProject().getProjKey())) {
                return permaId.toString();
            } else if (fallback == null) {
                fallback = permaId.toString();
            }
        }

        if (fallback != null) {
            return fallback;
        }
        //we should never get to here - always put a CR-[reviewId]
        Logs.APP_LOG.warn("Review with id " + getId() + " has no permaId");
        // With id 42 and no perma ids this gives "CR-42".
        return "CR-" + getId();
    }

    /**
	 * Get the id of this Review, for use in ReviewData.
	 *
	 * @return permaId
	 */
	public PermId<ReviewData> getPermId() {
		return new PermId<ReviewData>(getPermaId());
    }


    /**
	 * Free form descriptive text about this Review.
	 *
	 * May be null.
	 *
	 * @return description
     */
    public String getDescription() {
        return description;
    }

	/**
	 * Free form descriptive text about this Review.
	 *
	 * May be null;
	 *
	 * @param description Text to set at description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

    /**
     * Free form summary text about this Review.
	 *
	 * May be null.
	 *
	 * @return summary
     */
    public String getSummary() {
        return summary;
    }

	/**
	 * Free form summary text about this Review.
	 *
	 * May be null.
	 *
	 * @param summary summary text
	 */
    public void setSummary(String summary) {
        this.summary = summary;
    }

	/**
	 * Whether or not reviewers are allowed to join this review.
	 *
	 * @return true if reviewers may join
	 */
	public boolean isAllowReviewerToJoin() {
        return allowReviewerToJoin;
    }

    public void setAllowReviewerToJoin(boolean allowReviewerToJoin) {
        this.allowReviewerToJoin = allowReviewerToJoin;
    }

    /**
	 * Date the review was created.
	 *
	 * @return create date, never null
	 */
	public Date getCreateDate() {
		// Unboxes createDate. The constructors always set it.
		return new Date(createDate);
    }

	/**
	 * Sets the date the Review was created.
	 *
	 * @param createDate date created.
	 */
	public void setCreateDate(Date createDate) {
		this.createDate = createDate.getTime();
    }

    /**
	 * @return create date, in millis since Epoch.
	 * @see java.util.Date#getTime()
     */
    public Long getCreateDateTime() {
        return createDate;
    }

    /**
     * @param createDate create date, in millis since Epoch.
     * @see java.util.Date#getTime()
     */
    public void setCreateDateTime(Long createDate) {
        this.createDate = createDate;
    }


	/**
	 * Date the Review is due for completion, or null if not Due dated.
	 *
	 * @return due date. May be null.
	 */
	public Date getDueDate() {
		return dueDate == null ? null : new Date(dueDate);
    }

	/**
	 * Sets the date the review is due, set to null for no date.
	 *
	 * @param dueDate date is due.
	 */
	public void setDueDate(Date dueDate) {
		// Null clears the due date.
		this.dueDate = dueDate == null ? null : dueDate.getTime();
    }

	/**
	 * Date the Review is due for completion. Returned as a value in millis since Epoch
	 * or null if not Due dated.
	 *
	 * @return date in millis.
	 * @see java.util.Date#getTime()
	 */
	public Long getDueDateTime() {
		return dueDate;
	}

	/**
	 * set the due date of the Review (in millis since Epoch) or null.
	 *
	 * @param dueDate due date of Review
	 * @see java.util.Date#getTime()
	 */
	public void setDueDateTime(Long dueDate) {
		this.dueDate = dueDate;
	}

	/**
	 * Date a reminder should be sent to any active reviewers, or null if not to
	 * send reminders.
	 *
	 * @return reminder date. May be null.
	 */
	public Date getReminderDate() {
		return reminderDate == null ? null : new Date(reminderDate);
	}

	/**
	 * Sets the date for sending reminders. Set to null if not to send reminders.
	 *
	 * @param reminderDate date Reminders will be sent
	 */
	public void setReminderDate(Date reminderDate) {
		// Null turns reminders off.
		this.reminderDate = reminderDate == null ? null : reminderDate.getTime();
	}

	/**
	 * Returns the date a reminder should be sent to the active reviewers, or null if reminders are not sent, in
	 * millis since Epoch.
	 *
	 * @return Reminder date, as a millis since epoch.
	 * @see java.util.Date#getTime()
	 */
	Long getReminderDateTime() {
		return reminderDate;
	}

	/**
	 * Sets the date (in millis since Epoch format) for when to send Reminders to active reviewers.
	 * Set to null for no reminders.
	 *
	 * @param reminderDate reminder date in millis since epoch
	 */
	void setReminderDateTime(Long reminderDate) {
		this.reminderDate = reminderDate;
	}

    public String getJiraIssueKey() {
        return jiraIssueKey;
    }

    public void setJiraIssueKey(String jiraIssueKey) {
        this.jiraIssueKey = jiraIssueKey;
    }

    public boolean isOverDue() {
        // A review without a due date or in a closed state is never overdue.
        if (getDueDate() == null || getState().isClosedMetaState()) {
            return false;
        }
        return System.currentTimeMillis() > getDueDate().getTime();
    }

    public Date getClosedDate() {
        List<StateChangeLog> changes = getStateChanges();
        for (StateChangeLog changeLog : changes) {
            // The first change into "Closed" in the list returned. Null if the review was never
            // closed.
            if (changeLog.getNewState().equals("Closed")) {
                return changeLog.getTimeStamp();
            }
        }
        return null;
    }


    /**
     * Get the name of this Review.
	 * <p/>
	 * May be null, but that would not be normal.
	 *
	 * @return name.
     * @see #getNameTruncated
     */
    public String getName() {
        return this.reviewName;
    }

    /**
     * Return a name that is a maximum length for any single line representation.
     * If present and more than 'length' characters, append ellipsis. 
     *
     * @return a truncated name. May be "".
     */
    public String getNameTruncated() {
        return getNameTruncatedWithLength(DISPLAY_TRUNCATE_LENGTH);
    }

    /**
     * Same as getNameTruncated, with an extra length parameter.
     *
     * @param length max number of display characters.
     * @return Truncated string.
     * @see #getNameTruncated
     */
    public String getNameTruncatedWithLength(final int length) {
        // A null name gives an empty string rather than being passed to truncate.
        if (reviewName == null) {
            return "";
        } else {
            return StringUtil.truncate(reviewName, length, true);
        }
    }

    /**
     * Set the name of the review. Should not be null, but safe to do so.
	 *
	 * @param name name of Review
     */
    public void setName(String name) {
        this.reviewName = name;
    }

    public String getPermaIdAndName() {
        StringBuilder sb = new StringBuilder(getPermaId());
        sb.append(": ");

		//Name may be null, but if not be careful of whitespace strings
		if ((getName() == null) || (getName().trim().length() == 0)) {
			sb.append(UNTITLED_REVIEW_NAME);
		} else {
			sb.append(getName());
		}

        return sb.toString();
    }

    public String getPermaIdAndNameTruncated() {
        // The whole "KEY-n: name" line is truncated to 50 characters, not just the name.
        return StringUtil.truncate(getPermaIdAndName(), DISPLAY_TRUNCATE_LENGTH, true);
    }

    public String getStateName() {
        return getState().getName();
    }

    public Date getStateSetDate() {
        Date setDate = null;
        List<StateChangeLog> changes = getStateChanges();

        for (StateChangeLog changeLog : changes) {
            // Keeps the last matching entry in the list. A review that re-entered its current
            // state thus reports the later entry.
            if (changeLog.getNewState().equals(getStateName())) {
                setDate = changeLog.getTimeStamp();
            }
        }

        return setDate;
    }

    /**
     * Get the State this review is in, looked up by name the first time it is needed.
     *
     * @return Returns a State.
     */
    public State getState() {
        if (stateOb == null) {
            // Resolved from the name once and cached until setStateName clears it.
            stateOb = StateManager.INSTANCE.getStateByName(state);
        }
        return stateOb;
    }

    /**
     * @param state String name of State
     * @see com.evbevex.crucible.model.managers.StateManager
     */
    public void setStateName(String state) {
        this.state = state;
        // Dropped so the next getState resolves the new name.
        stateOb = null;
    }

    public void setState(State state) {
        this.state = state.getName();
        stateOb = state;
    }

	/**
	 * Returns true if no reviewer is left uncompleted.
	 *
	 * @return true if they are.
	 */
	public boolean isAllReviewersComplete() {
		// True as well when the review has no reviewers at all.
		return !Iterables.any(participants, activeReviewerPredicate);
    }


	/**
	 * The version of the metrics definitions to be used for this review.
	 *
	 * Null if not yet set.
	 */
	@Override
	public Integer getMetricsVersion() {
		return metricsVersion;
	}

	public void setMetricsVersion(final Integer metricsVersion) {
		this.metricsVersion = metricsVersion;
	}

	@Override
	public Map<String, FieldDefinition> getFieldDefinitions() {
		if (getMetricsVersion() != null) {
            return MetricsManager.INSTANCE.getConfig(getMetricsVersion()).getReviewFields();    
	    } else {
	        // Without a metrics version, each call returns a new empty map.
	        return new HashMap<String, FieldDefinition>();
	    }
	}


	//
	// Methods to access user interaction with the Review(s)
	//


    /**
     * Find the frx holding the given revision.
     *
     * @param fr generated data object to look for.
     * @return the frx this is in, or null.
     */
    @SuppressWarnings({"ForLoopReplaceableByForEach"})
    public FileRevisionExtraInfo getFRX(CrucibleRevision fr) {
        for (FileRevisionExtraInfo frx : getFrxs()) {
            List<FRXRevision> list = frx.getFrxRevisions();
            for (int i = 0, listSize = list.size(); i < listSize; i++) {
                FRXRevision frxRevision = list.get(i);
				// Matches by equals. The first item holding the revision wins.
				if (frxRevision.getRevision().equals(fr)) {
					return frx;
				}
			}
		}

		return null;
	}


    public List<StateChangeLog> getStateChanges() {
        return getStateChangeLogManager().getStateChanges(getId(), false);
    }

	/**
	 * Check if the supplied user is the creator of this Review.
	 *
	 * @param u user to check.
	 * @return true if is creator.
	 */
	public boolean isCreator(FecruUser u) {
		// False for a null user or an unset creator.
		return (getCreator() != null && u != null && getCreator().equals(u));
	}

    public ReviewParticipant getParticipant(FecruUser user) {
        for (ReviewParticipant participant : getParticipants()) {
            // Participants without a user are skipped, and a null argument finds none.
            if (participant.getUser() != null && participant.getUser().equals(user)) {
                return participant;
            }
        }
        return null;
    }

    public boolean isAuthor(FecruUser user) {
        final ReviewParticipant p = getParticipant(user);
        return (p != null && p.isAuthor());
    }

    public boolean isModerator(FecruUser user) {
        final ReviewParticipant p = getParticipant(user);
        return (p != null && p.isModerator());
    }

    public boolean isReviewer(FecruUser user) {
        final ReviewParticipant p = getParticipant(user);
        return (p != null && p.isReviewer());
    }

    /**
     * Get the creator.
	 * <p/>
	 * Could be null, but shouldn't be.
	 *
	 * @return user.
	 */
	public FecruUser getCreator() {
		return creator;
	}

    public void setCreator(FecruUser creator) {
        this.creator = creator;
    }

	/**
	 * Get all Participants as a set.
	 * <p/>
	 * Use the appropriate methods to change the participants of the Review.
	 *
	 * @return participants
	 * @see #removeParticipant(ReviewParticipant)
	 */
	public Set<ReviewParticipant> getParticipants() {
        return participants;
    }

    private void setParticipants(Set<ReviewParticipant> participants) {
        this.participants = participants;
    }

    public Set<String> getInvitees() {
        return invitees;
    }

    private void setInvitees(Set<String> invitedParticipants) {
        this.invitees = invitedParticipants;
    }

    public Project getProject() {
        if (project == null) {
            // fall back to the default project.
            project = getProjectManager().getDefaultProject();
        }
        // The fallback is kept in the field, so later calls skip the lookup.
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * Set the participants. This adds new ones, and can remove them as well. The users must not be null.
     *
     * @param newParticipants
     */
    public void setParticipants(Map<FecruUser, ReviewParticipant.ParticipantsRoles> newParticipants) {
        List<ReviewParticipant> participantsToRemove = new ArrayList<ReviewParticipant>();
        // Collected first and removed afterwards, since removal changes the set being walked.
        for (ReviewParticipant p : getParticipants()) {
            if (!newParticipants.containsKey(p.getUser())) {
                participantsToRemove.add(p);
            }
        }
        for (ReviewParticipant p : participantsToRemove) {
            // A removed author or moderator drops the cached user, so the getters rescan.
            if (p.isAuthor())
                cachedAuthor = null;
            if (p.isModerator())
                cachedModerator = null;
            removeParticipant(p.getUser());
        }

        for (FecruUser user : newParticipants.keySet()) {
            ReviewParticipant.ParticipantsRoles tuple = newParticipants.get(user);
            ReviewParticipant p = ParticipantManager.getOrCreateParticipant(this, user);
            // All three flags are set from the tuple, so roles left out of it are cleared for
            // existing participants.
            p.setAuthor(tuple.author);
            p.setModerator(tuple.moderator);
            p.setReviewer(tuple.reviewer);

            // With several authors in the map, the cache keeps whichever was iterated last.
            if (tuple.author) {
                // update our internal cache
                cachedAuthor = user;
            }

            if (tuple.moderator) {
                // update our internal cache
                if (cachedModerator == null)
                    cachedModerator = new ObjectReference<FecruUser>();
                cachedModerator.set(user);
            }
        }
    }

    /**
     * Ensure there is only one author.
     *
     * @param user new author.
     */
    public void setAuthor(FecruUser user) {
        // An old author who is also moderator stays, losing only the author flag. Otherwise the
        // old author is removed.
        ReviewParticipant oldAuth = getAuthorP();
        if (oldAuth != null) {
            if (!oldAuth.isModerator())
                removeParticipant(oldAuth);
            else
                oldAuth.setAuthor(false);
        }
        ReviewParticipant p = ParticipantManager.getOrCreateParticipant(this, user);
        p.setAuthor(true);
        participants.add(p);

        // update our internal cache
        cachedAuthor = user;
    }

    public ReviewParticipant getAuthorP() {
        for (ReviewParticipant p : participants) {
            if (p.isAuthor()) {
                return p;
            }
        }
        return null;
    }

    public FecruUser getAuthor() {
        // A missing author is not cached, so each call rescans while there is none.
        if (cachedAuthor == null) {
            ReviewParticipant p = getAuthorP();
            if (p != null) {
                // update our internal cache.
                cachedAuthor = p.getUser();
            }
        }

        return cachedAuthor;
    }

    /**
     * Ensure there is only one moderator.
     *
     * @param user new moderator.
     */
    public void setModerator(FecruUser user) {
        ReviewParticipant oldMod = getModeratorP();
        // Setting the current moderator again changes nothing. The user must not be null, since
        // equals is called on it.
        if (oldMod != null && user.equals(oldMod.getUser())) {
            return;
        }
        // An old moderator who is also author stays, losing only the moderator flag. Otherwise the
        // old moderator is removed.
        if (oldMod != null) {
            if (!oldMod.isAuthor())
                removeParticipant(oldMod);
            else
                oldMod.setModerator(false);
        }
        ReviewParticipant p = ParticipantManager.getOrCreateParticipant(this, user);
        p.setModerator(true);
        participants.add(p);

        // update our internal cache
        if (cachedModerator == null)
            cachedModerator = new ObjectReference<FecruUser>();
        cachedModerator.set(user);
    }

    public ReviewParticipant getModeratorP() {
        for (ReviewParticipant p : participants) {
            if (p.isModerator()) {
                return p;
            }
        }
        return null;
    }

    public boolean isModerated() {
        return getModerator() != null;
    }

    public FecruUser getModerator() {
        // Unlike the author, "no moderator" is cached as a reference holding null. Only a null
        // reference means the lookup has not run yet.
        if (cachedModerator == null) {
            final ReviewParticipant p = getModeratorP();

            // update our internal cache, setting the value to null if no moderator is found (we will refetch this
            // value should someone set it again).
            cachedModerator = new ObjectReference<FecruUser>(p != null ? p.getUser() : null);
        }

        return cachedModerator.get();
    }

    public String getModeratorEquivRole() {
        // Without a moderator, the author takes that role.
        return isModerated() ? "Moderator" : "Author";
    }

    public FecruUser getModeratorEquivUser() {
        return isModerated() ? getModerator() : getAuthor();
    }

    public void inviteReviewer(String address) {
        invitees.add(address);
    }

    public void removeInvitee(String address) {
        if (address != null) {
            invitees.remove(address);
        }

    }

    /**
     * Remove an invited reviewer.
     *
     * @param address Invitee to be removed.
     * @see #removeInvitee(String address)
     */
    public void removeInviteReviewer(String address) {
        removeInvitee(address);
    }

    /**
     * Add the user as a participant in the review.
     *
     * @param user
     * @return participant
     */
    public ReviewParticipant addReviewer(FecruUser user) {
        ReviewParticipant p = ParticipantManager.getOrCreateParticipant(this, user);
        // Authors and moderators are returned as they are, without the reviewer flag.
        if (p.isAuthor() || p.isModerator()) {
            // A reviewer should never trump authors and moderators in Role.
            return p;
        }
        p.setReviewer(true);
        participants.add(p);
        return p;
    }

    public void removeParticipant(ReviewParticipant p) {
        if (p != null) {
            // A null participant is ignored.
            participants.remove(p);
            ParticipantManager.deleteParticipant(p);
        }
    }

    /**
     * Remove a user as a participant in a review. Does nothing if the user is not a participant.
     *
     * @param user
     */
    public void removeParticipant(FecruUser user) {
        ReviewParticipant p = getParticipant(user);
        removeParticipant(p);
    }

    public void removeReviewer(FecruUser user) {
        removeParticipant(user);
    }

    private static final Function<ReviewParticipant, FecruUser> participantToUserTransform = new Function<ReviewParticipant, FecruUser>() {
        @Override
        public FecruUser apply(ReviewParticipant participant) {
            return participant.getUser();
        }
    };

    private static Predicate<ReviewParticipant> activeReviewerPredicate = new Predicate<ReviewParticipant>() {
        @Override
        public boolean apply(ReviewParticipant participant) {
            // Active means flagged reviewer and not yet complete. Authors and moderators count
            // only if also flagged reviewer.
            return participant.isReviewer() && !participant.isAllComplete();
        }
    };
    private static Predicate<ReviewParticipant> reviewerPredicate = new Predicate<ReviewParticipant>() {
        @Override
        public boolean apply(ReviewParticipant participant) {
            return participant.isReviewer();
        }
    };
    private static Predicate<ReviewParticipant> completedReviewerPredicate = new Predicate<ReviewParticipant>() {
        @Override
        public boolean apply(ReviewParticipant participant) {
            return participant.isReviewer() && participant.isAllComplete();
        }
    };
    private static Predicate<ReviewParticipant> authorModeratorPredicate = new Predicate<ReviewParticipant>() {
        @Override
        public boolean apply(ReviewParticipant participant) {
            return participant.isAuthor() || participant.isModerator();
        }
    };

    /**
	 * Return the set of reviewers who have not completed their review.
	 * <p/>
	 * The returned set is an immutable copy.
	 *
	 * @return a set. Will be empty if none.
	 */
	public Set<FecruUser> getActiveReviewers() {
		// A snapshot; later changes to the participants do not show in it.
		return ImmutableSet.copyOf(Iterables.transform(Iterables.filter(participants, activeReviewerPredicate), participantToUserTransform));

	}

	/**
	 * Get all participants as a set.
	 *
	 * @return participants.
	 */
    public Set<ReviewParticipant> getTeam() {
        return ImmutableSet.copyOf(participants);
    }

    /**
     * Get Authors and Moderators as a set.
     *
     * @return Authors and Moderators. Never null.
     */
    public Set<ReviewParticipant> getOps() {
        return ImmutableSet.copyOf(Iterables.filter(participants, authorModeratorPredicate));
    }

    /**
     * Get a read-only set of reviewers as ReviewParticipants.
     *
     * @return reviewer participants.
     */
    public Set<ReviewParticipant> getReviewerParticipants() {
        return ImmutableSet.copyOf(Iterables.filter(participants, reviewerPredicate));
    }


    /**
     * Get a read-only set of reviewers. This does not mean they are all complete.
     *
     * @return reviewers as FecruUsers.
     */
    public Set<FecruUser> getReviewers() {
        return ImmutableSet.copyOf(Iterables.transform(Iterables.filter(participants, reviewerPredicate), participantToUserTransform));
    }

    /**
     * @return the number of participants.
     */
    public int getCountAllParticipants() {
        return participants.size();
    }

    /**
     * @return number of reviewers.
     */
    public int getCountAllReviewers() {
        return Iterables.size(Iterables.filter(participants, reviewerPredicate));
    }

    public int getCountActiveReviewers() {
        return Iterables.size(Iterables.filter(participants, activeReviewerPredicate));
    }

    /**
     * @return get all reviewers who have completed.
     */
    public Set<FecruUser> getCompletedReviewers() {
        return ImmutableSet.copyOf(Iterables.transform(Iterables.filter(participants, completedReviewerPredicate), participantToUserTransform));
    }

    public int getCountCompletedReviewers() {
        return Iterables.size(Iterables.filter(participants, completedReviewerPredicate));
    }


    public boolean setReviewerComplete(FecruUser user) {
        final ReviewParticipant p = getParticipant(user);
        // False when the user is not a participant or is already complete.
        return p != null && setReviewerComplete(p);
    }

    /**
     * Set user complete.
     *
     * @param p user
     */
    public boolean setReviewerComplete(ReviewParticipant p) {
        if (!p.isAllComplete()) {
            // Flagged before counting, so a count of zero means no reviewer is left uncompleted.
            p.setCompletionStatus(true);

            // For snippets, the flag still changes but no event is published and nothing is
            // logged.
            if (!isSnippet()) {
                if (getCountActiveReviewers() == 0) {
                    getEventPublisher().publish(new AllReviewersCompletedEventImpl(getPermId(), getSPIUserUtils().createUserData(p.getUser())));
                }
                else {
                    getEventPublisher().publish(new ReviewerCompletedEventImpl(getPermId(), getSPIUserUtils().createReviewerData(p)));
                }
                LogManager.logReviewCompleted(this, p.getUser());
            }

            return true;
        }
        return false;
    }

    private SPIUserUtils getSPIUserUtils() {
        return SpringContext.getComponentByClass(SPIUserUtils.class);
    }

    /**
     * Set user incomplete.
     *
     * @param user
     */
    public void setReviewerIncomplete(FecruUser user) {
        final ReviewParticipant p = getParticipant(user);
        setReviewerIncomplete(p);
    }

    public void setReviewerIncomplete(ReviewParticipant p) {
        if (p != null && p.isAllComplete()) {
            // Flagged before counting. When p is a reviewer, a count of one means p is the only
            // active one, so all had been complete before.
            p.setCompletionStatus(false);

            if (!isSnippet()) {
                if (getCountActiveReviewers() == 1) {
                    getEventPublisher().publish(new AllReviewersNoLongerCompletedEventImpl(getPermId(), getSPIUserUtils().createUserData(p.getUser())));
                }
                else {
                    getEventPublisher().publish(new ReviewerUncompletedEventImpl(getPermId(), getSPIUserUtils().createReviewerData(p)));
                }
                LogManager.logReviewUncompleted(this, p.getUser());
            }
        }
    }


    /**
	 * Get the roles the user has in the Review.
	 * <p/>
	 * For example a user can be Creator, Moderator and Reviewer at once, or have no role at all.
	 *
	 * @param user user for whom roles are needed
	 * @return a List of roles that the user has.
	 */
    public List<Role> getUsersRoles(FecruUser user) {
        // Roles come in the order creator, moderator, author, reviewer.
        List<Role> result = new LinkedList<Role>();
        if (creator != null && creator.equals(user))
            result.add(ReviewManager.CREATOR);
        ReviewParticipant p = getParticipant(user);
        if (p != null) {
            if (p.isModerator()) {
                result.add(ReviewManager.MODERATOR);
            }
            if (p.isAuthor()) {
                result.add(ReviewManager.AUTHOR);
            }
            if (p.isReviewer()) {
                result.add(ReviewManager.REVIEWER);
            }
        }
        return result;
    }

    /**
     * Get all the users from a given list of roles.
     *
     * @param roles
     * @return Set of users in a given role list.
     */
    @SuppressWarnings({"unchecked"})
    public Set<FecruUser> getUsersFromRoles(List roles) {
        HashSet<FecruUser> users = new HashSet<FecruUser>();
        if (roles.contains(ReviewManager.AUTHOR)) {
            // Author and creator are added as returned, null when unset. The moderator is added
            // only when there is one.
            users.add(getAuthor());
        }
        if (isModerated() && roles.contains(ReviewManager.MODERATOR)) {
            users.add(getModerator());
        }
        if (roles.contains(ReviewManager.CREATOR)) {
            users.add(getCreator());
        }
        if (roles.contains(ReviewManager.REVIEWER)) {
            users.addAll(getReviewers());
        }
        return users;
    }

    /**
     * Can a user write to the review? Returns true only if the review is not closed and
     * the user is a participant.
     *
     * @param u user
     * @return true if the user may write.
     * @deprecated
     */
    @Deprecated
    public boolean checkWriteAccess(FecruUser u) {
        return isNotClosed() && u != null && getParticipant(u) != null;
    }

    /**
     * Convenience method to detect if the Review is still open.
     *
     * @return true if the review is not closed.
     */
    public boolean isNotClosed() {
        return !getState().isClosedMetaState();
    }

    public Set<FecruUser> getParticipantsAsUsers() {
        Set<FecruUser> users = new HashSet<FecruUser>();
        for (ReviewParticipant p : getParticipants()) {
            // Participants without a user are left out.
            if (p.getUser() != null) {
                users.add(p.getUser());
            }
        }
        return users;
    }

    public boolean isParticipant(@Nullable FecruUser user) {
        return user != null && getParticipant(user) != null;
    }

    /**
     * Is the user an incomplete participant. This is false if the user is not a participant,
     * and if they have completed.
     *
     * @param user user to be checked
     * @return true if review uncompleted.
     * @see #isCompletedParticipant
     */
    public boolean isUncompletedParticipant(FecruUser user) {
        final ReviewParticipant p = getParticipant(user);
        return p != null && !p.isAllComplete();
    }

    /**
     * Is the user a complete participant.
     *
     * @param user user to check
     * @return true if user is a completed participant.
     * @see #isUncompletedParticipant
     */
    public boolean isCompletedParticipant(FecruUser user) {
        final ReviewParticipant p = getParticipant(user);
        return p != null && p.isAllComplete();
    }

	// ---------------------------------------------------------------------------------
    // Review Item manipulation
    // ---------------------------------------------------------------------------------

	/**
	 * List all FRXRevisions in this Review.
	 * Goes deep into each frx and gets out the FRXR, making it slow-ish.
     *
     * This may be a list with multiple FRXRevisions per FRX.
     * @see #getFrxs()
	 */
	public List<FRXRevision> getFRXRevisions() {
		final List<FRXRevision> result = new ArrayList<FRXRevision>();
		// Items come in the set's iteration order, each with its revisions in their order.
		for (FileRevisionExtraInfo frx : frxs) {
			result.addAll(frx.getFrxRevisions());
		}
		return result;
	}


    /**
     * Get the number of FileRevisionExtraInfo objects in this Review. This is
     * the number of files, not the number of revisions.
     *
     * @return number of items.
     */
    public int getFrxsCount() {
        return frxs.size();
    }

    /**
     * List all revisions in this Review.
     * Goes deep into each frx and gets out the FR, making it slow-ish.
     *
     * @return list of rev.
     */
    public List<CrucibleRevision> getRevisions() {
        final List<FRXRevision> frxrevs = getFRXRevisions();
        final List<CrucibleRevision> result = new ArrayList<CrucibleRevision>();
        for (FRXRevision frxrev : frxrevs) {
            result.add(frxrev.getRevision());
        }
        return result;
    }

    /**
     * Returns the Set of FileRevisionExtraInfo objects.
	 *
	 * Do not mix this with results of getFRXRevisions(), which is in FRXRevisions.
	 *
     * @return frxs.
     * @see #getFRXRevisions()
     */
    public Set<FileRevisionExtraInfo> getFrxs() {
        return frxs;
    }

    /**
     * Hibernate only!
     *
     * @param frxs
     */
    protected void setFrxs(Set<FileRevisionExtraInfo> frxs) {
        this.frxs = frxs;
    }

    /**
     * Add a file to the review.
     *
     * @param fr
     * @return newly created FileRevisionExtraInfo
     * @see #removeRevision(com.evbevex.crucible.model.CrucibleRevision fr)
     */
    public FileRevisionExtraInfo addRevision(CrucibleRevision fr) {
        return FRXManager.createAndAddFRX(fr, this);
    }

    /**
     * Remove a CrucibleRevision. Will return true if the CruR was found and removed,
     * false if it was not found or could not be removed.
     * <p/>
     * This removes the FRXRevision holding the revision.
     *
     * @param fr frr to remove
     * @return true if actually removed.
     */
    public synchronized boolean removeRevision(CrucibleRevision fr) {
        // False for null or for a revision not in this review.
        if (fr == null) {
            return false;
        }

        FileRevisionExtraInfo frx = getFRX(fr);
        boolean success = false;
        if (frx != null) {
            success = removeCrucibleRevision(frx, fr);
        }

        return success;
    }

    /**
     * Remove a revision from the review - but only if the FRXR has no posted, undeleted comments.
     *
	 * @param frxRev frx revision to remove.
	 * @return true if removed.
	 */
	public synchronized boolean removeFRXRevision(FRXRevision frxRev) {
		final FileRevisionExtraInfo frx = frxRev.getFrx();

		// Only posted inline comments block removal. Details of draft and deleted comments are
		// removed with the revision.
		for (InlineCommentRevisionDetail icd : frxRev.getInlineCommentRevisionDetails()) {
            if (!icd.getInlineComment().isDeleted() && !icd.getInlineComment().isDraft()) {
				Logs.APP_LOG.warn("FRXRevision " + frxRev.getId() + " has comments and cannot be deleted.");
                return false;
            }
        }

        //Delete the details for all the comments
        frx.removeInlineCommentDetails(frxRev.getInlineCommentRevisionDetails());
        // The details go first, while the revision still lists them.
        frx.getFrxRevisions().remove(frxRev);

        // Deleted through FRXManager, then unlinked from its item.
        removeFRXRevisionImpl(frxRev);

        //fix up the order after removing
        boolean success = true;
        if (frx.getFrxRevisions() != null) {
            // Renumbered so each order matches the new index. Removing the middle of three gives
            // orders 0, 1.
            int i = 0;
            for (FRXRevision dbFrxRev : frx.getFrxRevisions()) {
                if (dbFrxRev != null) {
                    dbFrxRev.setOrder(i++);
                }
            }
        }

        // if there are no more CruR's in the FRX, remove the FRX too
        if (frx.getFrxRevisions().isEmpty()) {
            // The return value then reports whether the emptied item could be removed.
            success = removeFRX(frx);
        }
        return success;
    }

    private void removeFRXRevisionImpl(FRXRevision frxRev) {
        FRXManager.delete(frxRev);
        frxRev.setFrx(null);
    }

    private synchronized boolean removeCrucibleRevision(FileRevisionExtraInfo frx, CrucibleRevision fr) {
        //Find the FRXRevision that holds this CruR
        FRXRevision toRemove = null;
        // Takes the first revision equal to fr. False when the item holds none.
        for (FRXRevision rev : frx.getFrxRevisions()) {
            if (rev.getRevision().equals(fr)) {
                toRemove = rev;
                break;
            }
        }
        return (toRemove != null) && removeFRXRevision(toRemove);
    }

    /**
     * Remove an FRX from the review, unless the review is out of draft and the FRX has posted comments.
     * Its comments and revisions are deleted with it.
     *
     * @return true if removed.
     */
    public synchronized boolean removeFRX(FileRevisionExtraInfo frx) {
        // While the review is in draft, posted comments do not stop removal.
        if (!getState().isDraftState() && frx.isAnyPostedComments()) {
            return false;
        } else {
            //Delete the comments on the file before its revisions are deleted
            for (FRXComment fc : frx.getFrxComments()) {
                FRXCommentManager.deleteFrxComment(fc);
            }
            frx.getFrxComments().clear();
            for (InlineComment ic : frx.getInlineComments()) {
                InlineCommentManager.delete(ic);
            }
            frx.getInlineComments().clear();

            for (FRXRevision frxRevision : frx.getFrxRevisions()) {
                removeFRXRevisionImpl(frxRevision);
            }

            // The item's read statuses are deleted along with it.
            getUnreadFileManager().deleteReadStatuses(frx);

            final List<FRXRevision> frxRevs = frx.getFrxRevisions();
			for (FRXRevision frxRev : frxRevs) {
				HibernateUtil.currentSession().delete(frxRev);
            }
            frxRevs.clear();
            HibernateUtil.currentSession().delete(frx);

            // tell the caller whether it was removed from this review's set.
            return frxs.remove(frx);
        }
    }

    @Override
    public String toString() {
        return getPermaId() + ": " + super.toString();
    }

	/**
	 * Provides the link to a Review (for email notifications, etc)
	 *
	 * @return link to the review page.
	 */
	public String getLink() {
        // Perma id CR-12 gives the site URL followed by "/cru/CR-12".
        return AppConfig.getsConfig().getSiteURL() + "/cru/" + getPermaId();
    }


    // ---------------------------------------------------------------------------------
    // CommentList implementation - find all comments in this Review
    // ---------------------------------------------------------------------------------

    /**
     * This will remove any empty comments from the Review. And cleanUp( ) on files.
     *
     * @see #cleanUpComments
     */
    public void cleanupAllComments() {
        cleanupAllComments(null);
    }


    /**
     * This will remove any empty comments from the Review.
     *
     * @param filter user whose comments to delete, or null to indicate all comments.
     * @see #cleanUpComments(FecruUser)
     */
    public void cleanupAllComments(FecruUser filter) {
        // Review-level comments are cleaned first, then each item's. A null filter covers every
        // user.
        cleanUpComments(filter); // for this CommentList class

        for (FileRevisionExtraInfo frx : frxs) {
            frx.cleanUpRevisionComments(filter);
        }
    }

    /**
     * Delete all the Comments in the Review, including from FileRevisionExtraInfo objects.
     *
     * @see com.evbevex.crucible.model.InlineCommentRevisionDetail
     */
    @Override
    public void deleteAllComments() {
        // Review-level comments are deleted first, then those on each item.
        super.deleteAllComments();
        // then get the FRXs to get their comments
        for (FileRevisionExtraInfo frx : frxs) {
            frx.deleteAllComments();
        }
    }

    private ProjectManager getProjectManager() {
        if (projectManager == null) {
            projectManager = (ProjectManager) SpringContext.getComponent("projectManager");
        }
        return projectManager;
    }

    private UnreadFileManager getUnreadFileManager() {
        if (unreadFileManager == null) {
            unreadFileManager = SpringContext.getComponentByClass(UnreadFileManager.class);
        }
        return unreadFileManager;
    }

    /**
     * Is this review a descendant of the given review?
     *
     * @param parent the potential ancestor.
     * @return true if the given review is somewhere up the parent chain.
     */
    public boolean isDescendantOf(Review parent) {
        // A review is never its own descendant.
        return this != parent && isUnseenDescendantOf(parent, new HashSet<Integer>());
    }

    private boolean isUnseenDescendantOf(Review parent, Set<Integer> seenReviews) {
        if (this.getParentReview() == null) {
            return false;
        }

        // Collects the ids up the parent chain and stops once the given review's id is among them.
        seenReviews.add(getParentReview().getId());

        return seenReviews.contains(parent.getId()) || getParentReview().isUnseenDescendantOf(parent, seenReviews);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // Before an id is assigned, a review equals only itself.
        if (this.id == null)
            return false;

        if (o == null || !(o instanceof Review))
            return false;

        Integer oid = ((Review) o).getId();
        return oid != null && this.id.equals(oid);
    }

    @Override
    public int hashCode() {
        // Unsaved reviews have no hash code, so they must get an id before going into a hash set
        // or becoming a map key.
        if (this.id == null)
            throw new IllegalStateException("Called hashCode with null id");
        return this.id.intValue();
    }

    public String getDefaultSource() {
        return defaultSource;
    }

    public void setDefaultSource(String defaultSource) {
        this.defaultSource = defaultSource;
    }

    /**
     * Get an integer representing the percent complete of this review. The value is rounded down to
     * a multiple of 12 (i.e. 0, 12, 24, 36, 48, 60, 72, 84, 96).
     *
     * If the review is not an active review (determined by State::isReviewState) then the percent
     * complete is always 100%.
     *
     * @return an integer representing the percent complete this review is.
     */
    public int getStatePercentComplete() {
        if (!getState().isReviewState()) {
            return 100;
        }

        int total = 0;
        int numReviewers = 0;
        for (ReviewParticipant participant : getParticipants()) {
            if (participant.isReviewer()) {
                // NOTE: we apply a scoring to the non-complete percentage to ensure we don't exceed 90%
                //       The only way we get to 100% is if all the reviewers are complete.
                total += participant.isAllComplete() ? 100 : (participant.getPercentageComplete() * 0.9);
                numReviewers++;
            }
        }

        // bail out early before div by zero errors on reviews without reviewers
        if (numReviewers == 0) {
            return 0;
        }

        // Two reviewers, one complete and one at 50%: the total is 100 + 45 = 145 and the average
        // 72.5, which is cut down to a multiple of 12, giving 72. Because total is an int, each
        // scaled share is truncated as it is added: 55% adds 49, not 49.5.
        double result = ((double) total / (double) numReviewers);
        int chunkSize = 12;

        // truncate the value to get a chunked value
        return (int) (Math.floor(result / chunkSize) * chunkSize);
    }

    public String getBestSuggestedJiraIssueKey() {
        final Set<String> suggestedKeys = getSuggestedJiraIssueKeys();
        if (!suggestedKeys.isEmpty()) {
            // The first key in the order JiraIssueUtil returned them; null when there is none.
            return suggestedKeys.iterator().next();
        }
        return null;
    }

    public Set<String> getSuggestedJiraIssueKeys() {
        final String name = getName();
        final String description = getDescription();
        // Name and description are joined by a space, with nulls as empty strings.
        String message = StringUtils.defaultString(name) + " " + StringUtils.defaultString(description);
        return new LinkedHashSet<String>(JiraIssueUtil.getJiraKeysFromString(message));
    }

    /**
     * Checks if any more frx revisions can be added to this review or throws an exception if not.
     * @throws com.atlassian.crucible.spi.services.ReviewContentTooLargeException
     *          if this review cannot be added to.
     */
    public void checkRoomForMoreContentExists() throws ReviewContentTooLargeException {
        final int limit = CrucibleSysProps.REVIEW_CONTENT_SIZE_LIMIT;
        int count = 0;
        for (FileRevisionExtraInfo frx : getFrxs()) {
            // Counts revisions across all items, not items.
            count += frx.getFrxRevisions().size();
            // Throws once the count reaches the limit, so a review already at the limit cannot
            // take more. A review with no items never throws.
            if (count >= limit) {
                throw new ReviewContentTooLargeException(limit);
            }
        }
    }

    /**
     * Maps a Review to its id.
     */
    public static final Function<Review, Integer> TO_ID = new Function<Review, Integer>() {
        @Override
        public Integer apply(Review review) {
            return review.getId();
        }
    };

    
    /**
	 * Review Types. The ids are stored in the database, so do not change them.
	 */
	public static enum ReviewType {

		REVIEW(1, ReviewData.ReviewType.REVIEW, "Review"),
		SNIPPET(2, ReviewData.ReviewType.SNIPPET, "Snippet");

		private static final Map<Integer, ReviewType> idToType;

		static {
			final Map<Integer, ReviewType> map = new HashMap<Integer, ReviewType>(values().length);
			for (ReviewType type : values()) {
				map.put(type.getId(), type);
			}
			idToType = Collections.unmodifiableMap(map);
		}

		/**
		 * Get the enum mapped to the given 'dbId'
		 *
		 * @param id int
		 * @return ReviewType
		 */
		public static ReviewType byId(int id) {
			// An unknown id gives null.
			return idToType.get(id);
		}

		/**
		 * Get the equivalent enum for the given ReviewData.ReviewType.
		 * @param apiReviewType
		 * @return old review type.
		 */
		public static ReviewType fromApiReviewType(ReviewData.ReviewType apiReviewType) {
			for (ReviewType type : values()) {
				if (type.getApiReviewType().equals(apiReviewType)) {
					return type;
				}
			}
			// Every API type needs a matching constant here, or this throws.
			throw new IllegalArgumentException("Could not convert ReviewData.ReviewType to ReviewType from: " + apiReviewType);
		}

		private final int dbId;
		private final String name;
		private final ReviewData.ReviewType apiReviewType;

		/**
		 * Set up with database id.
		 */
		ReviewType(int dbId, ReviewData.ReviewType apiReviewType, String name) {
			this.dbId = dbId;
			this.apiReviewType = apiReviewType;
			this.name = name;
		}

		public int getId() {
			return dbId;
		}

		public ReviewData.ReviewType getApiReviewType() {
			return apiReviewType;
		}

		public String getName() {
			return name;
		}
	}


    /** Shows the visitor each general comment and each comment on the review's items. */
    public void visit(CommentVisitor visitor) {
        for (Comment c : getComments()) {
            // General comments come first, then each item's file comments and inline comments.
            visitor.visit(new CommentVisitorContext(c, visitor));
        }
        for (FileRevisionExtraInfo frx : getFrxs()) {
            for (FRXComment c : frx.getFrxComments()) {
                visitor.visit(new CommentVisitorContext(c.getComment(), visitor));
            }
            for (InlineComment c : frx.getInlineComments()) {
                visitor.visit(new CommentVisitorContext(c.getComment(), visitor));
            }
        }
    }
}
