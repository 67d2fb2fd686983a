/*
 * Builds a DefaultReviewItemIndexer over Mockito mocks so tests can index a chosen set of reviews
 * and log items into a temporary directory. Tests first register projects, reviews, log items and
 * permissions, then call start once. start wires the indexer, makes the mocked ReviewManager serve
 * the registered reviews, and can index them all in one batch. Reviews are mocks whose
 * participants, states and perma IDs come from the addReview arguments. Subclasses can override
 * the transform hooks to change what the ReviewManager returns at lookup time, and stop shuts the
 * indexer down and deletes the index directory.
 */
package com.atlassian.crucible.activity.lucene;

import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.fecru.review.ParticipantDAO;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.Visitor;
import com.evbevex.crucible.hibernate.DbVersionManager;
import com.evbevex.crucible.hibernate.ReviewItemIndexListener;
import com.evbevex.crucible.model.AbstractLogItem;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.ReviewPermaId;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.discussion.DiscussionClause;
import com.evbevex.crucible.model.discussion.ReviewDiscussionBrowser;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.LogItemManager;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.SecureProjectManager;
import com.evbevex.crucible.model.managers.StateChangeLogManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.fisheye.FisheyeTestUtil;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.FileUtils;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Lists.newArrayList;
import static java.util.Arrays.asList;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyInt;
import static org.mockito.Matchers.anyObject;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class DefaultReviewItemIndexerTestFixture {

    /**
     * Index directory "cruidx" under the given base directory; stop deletes the whole tree.
     */
    private final File indexBaseDir;
    private final ProjectManager projectManager = mock(ProjectManager.class);
    private final DbVersionManager dbVersionManager = mock (DbVersionManager.class);
    private final ReviewManager reviewManager = mock(ReviewManager.class);
    private final SecureProjectManager secureProjectManager = mock(SecureProjectManager.class);
    /**
     * Not final so setEffectiveUserProvider can swap it. The swap reaches the indexer only if done
     * before start, which passes the current value to the constructor. A replacement provider does
     * not return effectivePrincipal unless the caller stubs it to.
     */
    private EffectiveUserProvider effectiveUserProvider = mock(EffectiveUserProvider.class);
    private final Principal effectivePrincipal = mock(Principal.class);
    private final PermissionManager permissionManager = mock(PermissionManager.class);
    private final LogItemManager logItemManager = mock(LogItemManager.class);
    private final StateChangeLogManager stateChangeLogManager = mock(StateChangeLogManager.class);
    private final UserManager userManager = mock(UserManager.class);
    /**
     * Registered before start; start reads these lists to stub lookups and to build the index
     * batch.
     */
    private final List<Review> reviews = newArrayList();
    private final List<LogItem> logItems = newArrayList();
    private DefaultReviewItemIndexer indexer;
    /**
     * Set by start and never cleared, so each fixture can be started only once and takes no more
     * projects or reviews afterwards.
     */
    private boolean started;


    public DefaultReviewItemIndexerTestFixture() {
        this(FisheyeTestUtil.getTmpDir());
    }

    public DefaultReviewItemIndexerTestFixture(final File dir) {
        this.indexBaseDir = new File(dir, "cruidx");
        // Default user name until setEffectiveUser re-stubs it; Mockito answers with the latest
        // stubbing.
        Mockito.when(effectivePrincipal.getUserName()).thenReturn("no-one");
        Mockito.when(effectiveUserProvider.getEffectivePrincipal()).thenReturn(effectivePrincipal);
        // Any user ID resolves to a user named by its decimal value, e.g. 42 gives a user named
        // "42", so tests need no user table.
        Mockito.when(userManager.getUserById(anyInt())).thenAnswer(new Answer<FecruUser>()
        {
            public FecruUser answer(final InvocationOnMock invocation) throws Throwable
            {
                final Integer userId = (Integer)invocation.getArguments()[0];
                return new FecruUser(userId, String.valueOf(userId));
            }
        });
    }

    /**
     * Creates a project and stubs the mocked ProjectManager to return it for the given ID.
     *
     * @param id   ID
     * @param key  Project key.
     * @return A NON-PERSISTED project.
     */
    public Project addProject(final int id, final String key) {
        guardNotStarted();

        Project p = new Project();
        p.setId(id);
        p.setProjKey(key);

        // A later addProject with the same ID replaces this stub; IDs never added return null from
        // the mock.
        Mockito.when(projectManager.getProjectById(id)).thenReturn(p);

        return p;
    }


    public Review addReview(Project p, int id, String author, String moderator, String name, String description, String summary,
                            String linkedIssue, String state, Date dueDate, String... reviewers) {
        guardNotStarted();

        // Passing null completion flags and creator means every other reviewer is marked complete
        // and the creator equals the author.
        final Review review = mockReview(p, id, author, moderator, name, description, summary, linkedIssue, state, dueDate, reviewers, null, null);
        reviews.add(review);

        return review;
    }

    public Review addReview(Project p, int id, String author, String moderator, String name, String description, String summary,
                            String linkedIssue, String state, Date dueDate, String[] reviewers, final boolean[] completed, final String creator) {
        guardNotStarted();

        // completed is read in reviewer order and needs at least one entry per reviewer, or
        // mockReview throws ArrayIndexOutOfBoundsException.
        final Review review = mockReview(p, id, author, moderator, name, description, summary, linkedIssue, state, dueDate, reviewers, completed, creator);
        reviews.add(review);

        return review;
    }

    /**
     * @param p      project
     * @param id     reviews ID
     * @param state  review state to create a Review with.
     * @return non-persisted review in the provided state
     */
    public Review addReview(Project p, int id, ReviewData.State state) {
        // Fills every text field from the ID, e.g. ID 7 gives author7, moderator7 and name7, with
        // no linked issue, no reviewers and a due date of now. The moderator is non-null, so the
        // review counts as moderated.
        return addReview(p, id, "author" + id, "moderator" + id, "name" + id, "desc" + id, "summary" + id, null, state.name(), new Date());
    }

    public LogItem addLogItem(LogItem logItem) {
        // Has no started guard: items added after start are still found by getLogItemById but are
        // missing from the batch start indexed. Each item must be an AbstractLogItem, since start
        // casts to read its ID.
        logItems.add(logItem);
        return logItem;
    }

    public void setEffectiveUser(final String user) {
        // Changes only the principal returned by the original provider mock.
        Mockito.when(effectivePrincipal.getUserName()).thenReturn(user);
    }

    private void guardNotStarted() {
        if (started) {
            throw new IllegalStateException("Fixture is already started.");
        }
    }

    public ProjectManager getProjectManager() {
        return projectManager;
    }

    /**
     * Called each time getReviewById is answered, so an override sees the review at lookup time,
     * not at start.
     */
    protected Review transformReview(final Review review) {
        return review;
    }

    protected Iterable<Review> transformReviews(final Iterable<Review> reviews) {
        return reviews;
    }

    public DefaultReviewItemIndexer start() throws IOException {
        return start(true);
    }

    public DefaultReviewItemIndexer start(boolean index) throws IOException {
        guardNotStarted();
        // Set before any other step, so a start that fails part way cannot be retried on this
        // fixture.
        started = true;

        CommentManager commentManager = mock(CommentManager.class);
        final ReviewDiscussionBrowser browser = mock(ReviewDiscussionBrowser.class);
        // Every comment count the indexer asks for is 10.
        Mockito.when(browser.count()).thenReturn(10);
        Mockito.when(commentManager.comments(any(Review.class))).thenReturn(browser);
        // The inner comments call already returns browser from the stub above, so this stubs
        // browser.where to return browser itself, and filtered queries see the same count of 10.
        Mockito.when(commentManager.comments(any(Review.class)).where(any(DiscussionClause.class))).thenReturn(browser);


        indexer = new DefaultReviewItemIndexer(dbVersionManager, indexBaseDir, secureProjectManager, commentManager, effectiveUserProvider,
                permissionManager, mock(ParticipantDAO.class), logItemManager, stateChangeLogManager);

        // The visit and lookup stubs below are added after indexer.start, so they serve only calls
        // made later.
        indexer.setReviewManager(reviewManager);
        indexer.start(false);

        doAnswer(new Answer<Object>()
        {
            public Object answer(final InvocationOnMock invocation) throws Throwable
            {
                // Walks the registered list through transformReviews at call time and returns null
                // as the void result.
                final Visitor<Review> visitor = (Visitor<Review>)invocation.getArguments()[0];
                for (final Review review : transformReviews(reviews))
                {
                    visitor.visit(review);
                }
                return null;
            }
        }).when(reviewManager).visitAllReviews((Visitor<Review>)anyObject());

        // Only reviews registered before start get a lookup stub; any other ID yields null.
        for (final Review review : reviews)
        {
            when(reviewManager.getReviewById(review.getId())).thenAnswer(new Answer<Object>()
            {
                public Object answer(final InvocationOnMock invocation) throws Throwable
                {
                    return transformReview(review);
                }
            });
        }

        if (index) {

            // One ReviewChanges object is shared by every review entry, so each review gets the
            // same timestamp and the same log item ID list. The map keeps the reference, so IDs
            // added to it further down still apply.
            final ReviewItemIndexListener.Changes changes = new ReviewItemIndexListener.Changes();
            final ReviewItemIndexListener.ReviewChanges reviewChanges = new ReviewItemIndexListener.ReviewChanges();
            reviewChanges.setReviewChanged(false);
            reviewChanges.setLastModified(System.currentTimeMillis());

            for (Review review : reviews) {
                changes.getChangesForReviews().put(review.getId(), reviewChanges);
            }

            Mockito.when(logItemManager.getLogItemById(anyInt())).thenAnswer(
                    new Answer<LogItem>() {
                        public LogItem answer(final InvocationOnMock invocationOnMock) throws Throwable {
                            final Integer logItemId = (Integer) invocationOnMock.getArguments()[0];
                            // Returns the first registered log item whose ID matches, or null. It
                            // scans the live list, so later addLogItem calls are visible.
                            return Iterables.getFirst(Iterables.filter(logItems,
                                            Predicates.compose(Predicates.equalTo(logItemId),
                                            new Function<LogItem, Integer>() {
                                                public Integer apply(final LogItem logItem) {
                                                    return ((AbstractLogItem)logItem).getId();
                                                }
                                            }
                                    )), null
                            );
                        }
                    });

            // Copies every log item ID into the shared changes, e.g. items 3 and 5 give [3, 5] for
            // each review.
            reviewChanges.getLogItemIds().addAll(Collections2.transform(logItems, new Function<LogItem, Integer>() {
                public Integer apply(LogItem from) {
                    return ((AbstractLogItem)from).getId();
                }
            }));

            // Indexes all registered reviews in one batch; with index false this is skipped and
            // the index stays as indexer.start left it.
            indexer.index(changes);
        }

        return indexer;
    }

    public Principal getEffectivePrincipal() {
        return effectivePrincipal;
    }


    public void stop() throws Exception {
        // The finally deletes the index directory even if stopping fails, and the null check lets
        // stop run on a fixture that was never started.
        try {
            if (indexer != null) {
                indexer.stop();
            }
        } finally {
            FileUtils.deleteTree(indexBaseDir);
        }
    }

    private Review mockReview(final Project p, final int id, final String author, final String moderator, final String name,
                              final String description, final String summary, final String linkedIssue, final String state,
                              final Date dueDate, final String[] reviewers, final boolean[] completed, final String creator) {
        Review reviewMock = mock(Review.class);

        Mockito.when(reviewMock.getId()).thenReturn(id);
        Mockito.when(reviewMock.getSummary()).thenReturn(summary);
        Mockito.when(reviewMock.getJiraIssueKey()).thenReturn(linkedIssue);

        FecruUser crucibleUser = new FecruUser(author);
        Mockito.when(reviewMock.getAuthor()).thenReturn(crucibleUser);
        // A null creator falls back to the author name.
        Mockito.when(reviewMock.getCreator()).thenReturn(new FecruUser(creator == null ? author : creator));
        Mockito.when(reviewMock.getDescription()).thenReturn(description);
        Mockito.when(reviewMock.getName()).thenReturn(name);
        Mockito.when(reviewMock.getType()).thenReturn(Review.ReviewType.REVIEW);
        Mockito.when(reviewMock.getProject()).thenReturn(p);
        // getState resolves the name through StateManager, while getStateName returns the raw
        // string.
        Mockito.when(reviewMock.getState()).thenReturn(StateManager.INSTANCE.getStateByName(state));
        Mockito.when(reviewMock.getStateName()).thenReturn(state);
        Mockito.when(reviewMock.getDueDate()).thenReturn(dueDate);
        // Stubs the next perma ID for exactly this project and review pair, numbered by the review
        // ID.
        Mockito.when(projectManager.getNextPermaId(p, reviewMock)).thenReturn(new ReviewPermaId(reviewMock, p.getProjKey(), id));
        // Any non-null moderator, empty included, makes the review moderated.
        Mockito.when(reviewMock.isModerated()).thenReturn(moderator != null);

        ImmutableSet.Builder<ReviewParticipant> participants = new ImmutableSet.Builder<ReviewParticipant>();
        final ReviewParticipant author1 = new ReviewParticipant();
        author1.setUser(crucibleUser);
        author1.setAuthor(true);
        // Fixed participant IDs: author 1, moderator 2, reviewers from 1000 up, so they never
        // collide.
        author1.setId(1);
        participants.add(author1);

        // A null or empty moderator adds no moderator participant and leaves getModerator
        // unstubbed, so it returns null.
        if (!Strings.isNullOrEmpty(moderator)) {

            ReviewParticipant moderator1 = new ReviewParticipant();
            moderator1.setUser(new FecruUser(moderator));
            moderator1.setModerator(true);
            moderator1.setId(2);

            Mockito.when(reviewMock.getModerator()).thenReturn(moderator1.getUser());
            participants.add(moderator1);
        }
        // Starts true and is cleared by any incomplete reviewer, so a review with no reviewers
        // reports all complete.
        final MutableBoolean allReviewersComplete = new MutableBoolean(true);

        // copyOf runs the lazy transform exactly once. That fixes the IDs from the counter and
        // sets allReviewersComplete before it is read below; iterating the lazy view again would
        // build new mocks with new IDs.
        List<ReviewParticipant> reviewerParticipants = ImmutableList.copyOf(transform(asList(reviewers), new Function<String, ReviewParticipant>() {

            int i = 1000;
            public ReviewParticipant apply(String input) {
                // With null completed flags, reviewers a, b, c get IDs 1000, 1001, 1002, so a and
                // c are complete, b is not, and the review is not all complete.
                ReviewParticipant participant = mock(ReviewParticipant.class);
                Mockito.when(participant.isReviewer()).thenReturn(true);
                Mockito.when(participant.getUser()).thenReturn(new FecruUser(input));
                //Let's make every other reviewer complete the review.
                final boolean reviewerCompleted = completed == null ? (i % 2 == 0) : completed[i - 1000];
                if (!reviewerCompleted)
                {
                    allReviewersComplete.setValue(false);
                }
                Mockito.when(participant.isAllComplete()).thenReturn(reviewerCompleted);
                Mockito.when(participant.getId()).thenReturn(i++);
                return participant;
            }
        }));

        participants.addAll(reviewerParticipants);

        ImmutableSet<ReviewParticipant> allParticipants = participants.build();

        Mockito.when(reviewMock.getParticipants()).thenReturn(allParticipants);
        Mockito.when(reviewMock.getReviewerParticipants()).thenReturn(ImmutableSet.copyOf(reviewerParticipants));

        // Joins project key and ID, e.g. key CR and ID 5 give CR-5.
        Mockito.when(reviewMock.getPermaId()).thenReturn(p.getProjKey() + "-" + id);

        // The history holds one entry with no review attached.
        Mockito.when(reviewMock.getPermaIdHistory()).thenReturn(ImmutableSet.of(new ReviewPermaId(null, p.getProjKey(), id)));

        Mockito.when(reviewMock.getStateSetDate()).thenReturn(new Date());
        // Read only after copyOf above has evaluated every reviewer.
        Mockito.when(reviewMock.isAllReviewersComplete()).thenReturn(allReviewersComplete.booleanValue());

        return reviewMock;
    }


    public void addRolePermission(Role role, String actionName, Set<Integer> expectedProjectIds) {
        // A repeated call for the same role and action replaces the earlier project set.
        Mockito.when(permissionManager.getProjectsRoleCanDoActionIn(role, actionName))
                .thenReturn(expectedProjectIds);
    }

    public SecureProjectManager getSecureProjectManager() {
        // Returned unstubbed so tests can stub it; the indexer holds this same mock, so stubs
        // added after start still apply.
        return secureProjectManager;
    }

    public void setEffectiveUserProvider(final EffectiveUserProvider provider) {
        this.effectiveUserProvider = provider;
    }
}
