/*
 * Serves an HTML report on the changesets that NewGraphUtils.getUniqueAncestors returns for two
 * changesets of one repository, along with the issue-tracker issues and code reviews linked to
 * those changesets. doGet reads the repository name from the path and the changeset ids from the
 * r1 and r2 parameters, checks each input in turn, and renders an error template on the first
 * failure. Inside a revision-cache visit it resolves both changesets and, when both exist, fills a
 * per-request Models object with the commits, grouped issues and grouped reviews. The Velocity
 * context holds that Models from the start, so both templates can read it, and the report-only
 * keys are added just before rendering.
 */
package com.atlassian.fisheye.reports;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.DetailedReviewData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.wikirenderer.CrucibleRenderContext;
import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.dag.NewGraphUtils;
import com.atlassian.fisheye.jira.JiraField;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraUser;
import com.atlassian.fisheye.plugin.web.helpers.VelocityHelper;
import com.atlassian.fisheye.plugin.web.helpers.WikiRenderer;
import com.atlassian.fisheye.reports.util.Formatter;
import com.atlassian.fisheye.reports.util.XmlEncoder;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import com.atlassian.fisheye.spi.services.RepositoryService;
import com.atlassian.fisheye.spi.services.ServerInfoService;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.impl.CommonChangeSetDAO;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.Pair;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class RevSetReportServlet extends HttpServlet {
    private static final long serialVersionUID = 7981373902742754730L;

    /**
     * Path segment that parseParameters searches for in the request URL; the repository name is
     * the text after it and its following slash.
     */
    private static final String REPORT_NAME = "revset-report";

    private final RepositoryService repositoryService;
    private final ServerInfoService serverInfoService;
    private final VelocityHelper velocityHelper;
    private final RepositoryManager repositoryManager;
    private final JiraQueryService jiraQueryService;
    private final UserMappingService userMappingService;
    private final ReviewSearchService searchService;

    private final WikiRenderer wikiRenderer;
    /**
     * Issue status names that count as finished: getClosedIssueDates, isHasOpenIssues,
     * isAllIssuesClosed and getOpenIssueStates all compare status names against this list,
     * case-sensitively.
     */
    public static final List<String> closedIssueStates = Arrays.asList("Closed", "Resolved");

    @Autowired
    public RevSetReportServlet(VelocityHelper velocityHelper, RepositoryService repositoryService, ServerInfoService serverInfoService, JiraQueryService jiraQueryService, UserMappingService userMappingService, WikiRenderer wikiRenderer, ReviewSearchService searchService, RepositoryManager repositoryManager) {
        this.velocityHelper = velocityHelper;
        this.repositoryService = repositoryService;
        this.serverInfoService = serverInfoService;
        this.jiraQueryService = jiraQueryService;
        this.userMappingService = userMappingService;
        this.wikiRenderer = wikiRenderer;
        this.searchService = searchService;
        this.repositoryManager = repositoryManager;
    }

    /**
     * Appended to most error messages so the error page tells the user how to reach this report
     * with valid parameters.
     */
    public static String USAGE = "Please go to the Commit Graph page for a repository, select the \"Release Report\" highlighter, select 2 commits then hit the \"View Report\" button";

    /**
     * Checks run in a fixed order (repository name, both revision ids, product check, repository
     * lookup, changeset lookup) and each failure renders error.vm and returns, so the report
     * template only runs once every Models field it needs is set. Any RuntimeException, including
     * checked exceptions wrapped by visitRevisionCache, is caught and rendered on the same error
     * page.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final Models models = new Models();

        // The context is built before parsing so that error rendering, including exception
        // rendering, always has a context to write into.
        final Map<String, Object> context = initVelocityContext(req, models);

        try {

            final Params params = parseParameters(req, context);

            if (StringUtils.isEmpty(params.getRepName())) {
                renderErrorMsg("No repository name given in url\n" + USAGE, resp, context);
                return;

            } else if (params.getRev1() == null ||
                    params.getRev2() == null) {
                renderErrorMsg("Missing query params r1 and/or r2: must be changeset ids\n" + USAGE, resp, context);
                return;

            } else if (!serverInfoService.isFishEye()) {
                renderErrorMsg("Fisheye is required for the Release Report plugin", resp, context);
                return;
            }

            models.setRepository(repositoryService.getRepositoryInfo(params.getRepName()));

            if (models.getRepository() == null) {
                renderErrorMsg("\"" + params.getRepName() + "\" is not a valid repository name\n" + USAGE, resp, context);
                return;
            }

            // The repository is looked up by the name the repository service returned, not by the
            // raw path text.
            final RepositoryHandle repositoryHandle = repositoryManager.getRepository(models.getRepository().getName());

            // The visitor records both changesets even when one is null, so the null checks after
            // the visit can tell which id was invalid; report data is fetched only when both
            // resolve.
            visitRevisionCache(repositoryHandle, new Visitor<RevisionCache<? extends ChangeSet>>() {
                @Override
                public void visit(RevisionCache<? extends ChangeSet> revisionCache) {
                    ChangeSet base = revisionCache.getChangeSet(params.getRev1());
                    ChangeSet target = revisionCache.getChangeSet(params.getRev2());

                    models.setBaseChangeset(base);
                    models.setTargetChangeset(target);
                    models.setFixVersion(params.getFixVersion());
                    models.setRequestURL(params.getRequestUrl());

                    if (base != null && target != null) {
                        fetchReportData(models, context, revisionCache);
                    }
                }
            });

            // These checks run after the visit because the changesets are resolved only inside it;
            // if rev1 is unknown its error wins even when rev2 is also unknown.
            if (models.getBaseChangeset() == null) {
                renderErrorMsg("\"" + params.getRev1() + "\" is not a valid changeset in repository: " + params.getRepName() + "\n" + USAGE, resp, context);
                return;

            } else if (models.getTargetChangeset() == null) {
                renderErrorMsg("\"" + params.getRev2() + "\" is not a valid changeset in repository: " + params.getRepName() + "\n" + USAGE, resp, context);
                return;
            }

            // The wiki renderer keys need the repository name, so they are added only after
            // validation succeeds.
            preRenderInitVelocityContext(req, models, context);

            renderReport(resp, context);

        } catch (RuntimeException e) {
            renderExceptionMsg(e, resp, context);
        }
    }

    /**
     * Gathers every report dataset from one list of changesets so that commits, issues and reviews
     * all describe the same set.
     */
    private void fetchReportData(final Models models, Map<String, Object> context, RevisionCache<? extends ChangeSet> revisionCache) {
        Set<ChangeSet> changeSets = NewGraphUtils.getUniqueAncestors(models.getBaseChangeset().getId(), models.getTargetChangeset().getId(), getChangesetDao(revisionCache));
        List<ChangeSet> list = new ArrayList<>(changeSets.size());
        list.addAll(changeSets);
        // Negating the position comparison puts the changeset with the greatest position first;
        // for positions 3, 7 and 5 the list becomes 7, 5, 3.
        Collections.sort(list, new Comparator<ChangeSet>() {
            @Override
            public int compare(ChangeSet cs1, ChangeSet cs2) {
                return -cs1.getPosition().compareTo(cs2.getPosition());
            }
        });

        // Author user data is resolved from the distinct commit authors of the sorted list.
        models.setUniqueCommits(new UniqueCommits(list, getUserDataFromChangesets(models.getRepository(), list)));

        fetchIssuesForChangesetsByState(models, list);
        if (models.getFixVersion() != null) {
        }
        fetchReviewsForChangesetsByState(models, models.getRepository(), list);
    }

    /**
     * Groups the linked issues by status and picks one issue per distinct assignee, then stores
     * status keys sorted by name and those issues sorted by assignee display name.
     */
    private void fetchIssuesForChangesetsByState(Models models, List<ChangeSet> list) {
        JiraQueryService.JiraIssueList jiralist = jiraQueryService.getJirasFor(list);
        models.setJiraIssueList(jiralist);

        Map<JiraField, List<JiraIssue>> issues = new HashMap<>();
        Map<JiraUser, JiraIssue> uniqueAssignees = new HashMap<>();
        // A status seen for the first time gets a new list, so each status key maps to every issue
        // that has it, in the order the query returned them.
        for (JiraIssue issue : jiralist.getIssues()) {
            if (!issues.containsKey(issue.getStatus())) {
                issues.put(issue.getStatus(), new LinkedList<JiraIssue>());
            }
            issues.get(issue.getStatus()).add(issue);

            // Each later issue with the same assignee replaces the earlier one, so the last issue
            // seen per assignee is kept; issues without an assignee are left out of this map.
            if (issue.getAssignee() != null) {
                uniqueAssignees.put(issue.getAssignee(), issue);
            }
        }
        models.setIssues(issues);

        List<JiraField> states = new LinkedList<>(issues.keySet());
        Collections.sort(states, new Comparator<JiraField>() {
            public int compare(JiraField o1, JiraField o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        List<JiraIssue> assignees = new LinkedList<>(uniqueAssignees.values());
        Collections.sort(assignees, new Comparator<JiraIssue>() {
            public int compare(JiraIssue o1, JiraIssue o2) {
                return o1.getAssignee().getDisplayName().compareTo(o2.getAssignee().getDisplayName());
            }
        });

        models.setIssueStates(states);
        // The count comes from the raw issue list, so it includes issues that have no assignee.
        models.setIssueCount(jiralist.getIssues().size());
        models.setIssueAssignees(assignees);
    }

    /**
     * Collects reviews linked to the changesets, drops drafts, removes duplicates by permanent id,
     * and groups the remainder by state; it also gathers the reviewers who have not completed a
     * review that is still not closed.
     */
    private void fetchReviewsForChangesetsByState(Models models, RepositoryDataFE repository, List<ChangeSet> list) {
        Set<String> csids = new HashSet<>();
        // Changeset ids go into a set so each id is sent to the search service only once.
        csids.addAll(
                Lists.transform(list, new Function<ChangeSet, String>() {
                    @Override
                    public String apply(ChangeSet from) {
                        return from.getId();
                    }
                })
        );

        Map<String, List<DetailedReviewData>> reviewsByCsid = searchService.getReviewsForChangesets(repository.getName(), csids);
        models.setReviewsByCsid(reviewsByCsid);

        // A review linked to several changesets appears under each of their ids; keying by
        // permanent id counts it once.
        Map<PermId<ReviewData>, ReviewData> reviews = new HashMap<>();
        Set<ReviewerData> incompleteReviewers = new HashSet<>();

        for (List<DetailedReviewData> reviewDataList : reviewsByCsid.values()) {
            for (DetailedReviewData review : reviewDataList) {
                if (review.getState() == ReviewData.State.Draft) continue;

                reviews.put(review.getPermaId(), review);

                // Reviewers of closed reviews are skipped, so a reviewer who never finished a
                // closed review is not reported as incomplete.
                if (review.getState() != ReviewData.State.Closed) {
                    for (ReviewerData reviewer : review.getReviewers().reviewer) {
                        if (!reviewer.isCompleted()) {
                            // Deduplication here depends on how ReviewerData defines equality; the
                            // set keeps at most one entry per equal reviewer.
                            incompleteReviewers.add(reviewer);
                        }
                    }
                }
            }
        }

        // Only states that actually occur become keys, so the template must expect a missing key
        // for a state with no reviews.
        Map<ReviewData.State, List<ReviewData>> reviewsByState = new HashMap<>();
        for (ReviewData reviewData : reviews.values()) {
            if (!reviewsByState.containsKey(reviewData.getState())) {
                reviewsByState.put(reviewData.getState(), new ArrayList<ReviewData>());
            }
            reviewsByState.get(reviewData.getState()).add(reviewData);
        }

        models.setReviews(reviewsByState);
        // The count is of distinct non-draft reviews, not of changeset-to-review links.
        models.setReviewCount(reviews.size());

        List<ReviewerData> incompleteReviewersList = new LinkedList<>(incompleteReviewers);
        Collections.sort(incompleteReviewersList, new Comparator<ReviewerData>() {
            public int compare(ReviewerData o1, ReviewerData o2) {
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });
        models.setIncompleteReviewers(incompleteReviewersList);
    }

    /**
     * Collects distinct author strings and asks the user mapping service for their user data in
     * this repository.
     */
    private List<UserData> getUserDataFromChangesets(RepositoryDataFE repository, List<ChangeSet> list) {
        Set<String> authors = new HashSet<>();
        for (ChangeSet changeSet : list) {
            authors.add(changeSet.getAuthor());
        }
        return userMappingService.getUserDataForCommitters(repository.getName(), authors);
    }

    /**
     * Requires the cache to be an InternalRevisionCache; any other type throws ClassCastException,
     * which visitRevisionCache wraps and doGet renders as an error.
     */
    private CommonChangeSetDAO<? extends FileRevision, ? extends ChangeSet, ?> getChangesetDao(RevisionCache<? extends ChangeSet> revisionCache) {
        return (CommonChangeSetDAO) (Object) ((InternalRevisionCache) revisionCache).getChangeSetDAO();
    }

    /**
     * Brackets the cache work with a thread-level Disposer push and pop; the pop is in finally so
     * it runs even when the visitor throws, keeping pushes and pops paired on this thread.
     */
    private void visitRevisionCache(RepositoryHandle repositoryHandle, Visitor<RevisionCache<? extends ChangeSet>> visitor) {
        Disposer.pushThreadInstance();
        try {
            RevisionCache<? extends ChangeSet> revisionCache = repositoryHandle.acquireEngine().getRevisionCache();
            visitor.visit(revisionCache);
        } catch (Exception e) {
            // Checked exceptions from acquiring the engine or visiting become RuntimeExceptions so
            // doGet's single catch handles them.
            throw new RuntimeException(e);
        } finally {
            Disposer.popThreadInstance();
        }
    }

    /**
     * Builds a message holding the exception class, its message and the full stack trace, then
     * hands it to renderErrorMsg, which HTML-escapes the whole text before the template shows it.
     */
    private void renderExceptionMsg(RuntimeException e, HttpServletResponse resp, Map<String, Object> context) throws IOException {
        StringBuilder sb = new StringBuilder("<pre>Problem rendering report: ");
        sb.append(e.getClass());
        sb.append(": ");
        sb.append(e.getMessage());

        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        sb.append("\n");
        sb.append(sw.toString());

        sb.append("</pre>");

        renderErrorMsg(sb.toString(), resp, context);
    }

    private void renderErrorMsg(String msg, HttpServletResponse resp, Map<String, Object> context) throws IOException {
        resp.setContentType("text/html;charset=UTF-8");
        // The message is escaped because it can contain user-supplied path text and parameter
        // values.
        context.put("errormsg", StringEscapeUtils.escapeHtml4(msg));
        velocityHelper.renderVelocityTemplate(getClass().getResourceAsStream("/revset-report-templates/error.vm"), context, resp.getWriter());
    }

    /**
     * Keys placed here are available to both the error and report templates; the Models instance
     * is stored by reference, so values set on it later are still visible when either template
     * renders.
     */
    private Map<String, Object> initVelocityContext(HttpServletRequest req, Models models) {
        Map<String, Object> context = new HashMap<>();
        context.put("baseUrl", req.getContextPath());
        context.put("pluginKey", "com.atlassian.fecru.plugins.fecru-revset-report-plugin");
        context.put("resourcesKey", "revset-report-resources");
        context.put("webItemKey", "revset-report-tab");
        context.put("errors", new LinkedHashSet<>());
        context.put("encoder", new XmlEncoder());
        context.put("formatter", new Formatter(null));
        context.put("userMappingService", userMappingService);
        context.put("models", models);
        return context;
    }

    private void preRenderInitVelocityContext(HttpServletRequest req, Models models, Map<String, Object> context) {
        context.put("wikiRenderer", wikiRenderer);

        context.put("renderContext", makeRenderContext(models.getRepository().getName()));
    }

    /**
     * Builds a wiki render context for the repository and pushes the PHRASES_LINKS mode, which
     * limits rendering to inline phrase and link markup.
     */
    private RenderContext makeRenderContext(String repoName) {
        RenderContext renderContext = wikiRenderer.setupRenderContextProperties(
                new CrucibleRenderContext(null, null, " ", repoName));
        renderContext.pushRenderMode(RenderMode.PHRASES_LINKS);
        return renderContext;
    }

    private void renderReport(HttpServletResponse resp, Map<String, Object> context) throws IOException {
        resp.setContentType("text/html;charset=UTF-8");
        velocityHelper.renderVelocityTemplate(getClass().getResourceAsStream("/revset-report-templates/revset-report.vm"), context, resp.getWriter());
    }

    /**
     * Takes the repository name from the URL path segment after the report name and its slash, and
     * the revisions and fix version from query parameters; the parsed Params are also put into the
     * context as "params".
     */
    private Params parseParameters(HttpServletRequest req, Map<String, Object> context) throws UnsupportedEncodingException {
        String url = req.getRequestURL().toString();
        // Math.min stops the start index from running past the end: for a URL ending in
        // "revset-report" with no slash, index plus 14 is one beyond the length, so it is clipped
        // to the length and the name becomes empty, which doGet reports as missing.
        String fQPath = url.substring(Math.min(url.length(), url.indexOf(REPORT_NAME) + REPORT_NAME.length() + 1));
        int firstSlash = fQPath.indexOf("/");
        // Only the first segment after the report name is the repository: for
        // "revset-report/myrepo/x" the remainder is "myrepo/x" and the name is "myrepo", then
        // URL-decoded.
        final String repName = decodeURIComponent(firstSlash == -1 ? fQPath : fQPath.substring(0, firstSlash));
        final String rev1 = req.getParameter("r1");
        final String rev2 = req.getParameter("r2");
        final String jiraRelease = req.getParameter("fixVersion");
        // Rebuilds the full requested address, adding the query string back only when one was
        // sent.
        final String requestUrl = url + (req.getQueryString() == null ? "" : "?" + req.getQueryString());

        Params params = new Params(requestUrl, repName, rev1, rev2, jiraRelease);
        context.put("params", params);
        return params;
    }

    private String decodeURIComponent(String uriComponent) throws UnsupportedEncodingException {
        return URLDecoder.decode(uriComponent, "UTF-8");
    }

    /**
     * Immutable holder for the parsed request values; the revision and fix version fields are null
     * when their parameters are absent.
     */
    public static class Params {
        private final String requestUrl;
        private final String repName;
        private final String rev1;
        private final String rev2;
        private final String fixVersion;

        public Params(String requestUrl, String repName, String rev1, String rev2, String fixVersion) {
            this.requestUrl = requestUrl;

            this.repName = repName;
            this.rev1 = rev1;
            this.rev2 = rev2;
            this.fixVersion = fixVersion;
        }

        public String getRepName() {
            return repName;
        }

        public String getRev1() {
            return rev1;
        }

        public String getRev2() {
            return rev2;
        }

        public String getFixVersion() {
            return fixVersion;
        }

        public String getRequestUrl() {
            return requestUrl;
        }
    }

    /**
     * Mutable bean that doGet fills and the template reads through its getters; the derived
     * getters read issues, issueStates, reviews or uniqueCommits, which stay null unless
     * fetchReportData ran.
     */
    public static class Models {
        private RepositoryDataFE repository;
        private ChangeSet baseChangeset;
        private ChangeSet targetChangeset;
        private String fixVersion;
        private UniqueCommits uniqueCommits = null;
        private List<JiraField> issueStates;
        private Map<JiraField, List<JiraIssue>> issues;
        private int issueCount;
        private List<JiraIssue> issueAssignees;
        /**
         * Fixed display order of review states for the template, independent of which states the
         * reviews map actually contains.
         */
        private List<ReviewData.State> reviewStates = Arrays.asList(
                ReviewData.State.Approval,
                ReviewData.State.Review,
                ReviewData.State.Summarize,
                ReviewData.State.Closed);
        private Map<ReviewData.State, List<ReviewData>> reviews;
        private int reviewCount;
        private List<ReviewerData> incompleteReviewers;

        private Map<String, List<DetailedReviewData>> reviewsByCsid;
        private JiraQueryService.JiraIssueList jiraIssueList;
        private String requestUrl;

        public JiraQueryService.JiraIssueList getJiraIssueList() {
            return jiraIssueList;
        }

        public Map<String, List<DetailedReviewData>> getReviewsByCsid() {
            return reviewsByCsid;
        }

        public RepositoryDataFE getRepository() {
            return repository;
        }

        public void setRepository(RepositoryDataFE repository) {
            this.repository = repository;
        }

        public ChangeSet getBaseChangeset() {
            return baseChangeset;
        }

        public void setBaseChangeset(ChangeSet baseChangeset) {
            this.baseChangeset = baseChangeset;
        }

        public ChangeSet getTargetChangeset() {
            return targetChangeset;
        }

        public void setTargetChangeset(ChangeSet targetChangeset) {
            this.targetChangeset = targetChangeset;
        }

        public UniqueCommits getUniqueCommits() {
            return uniqueCommits;
        }

        public void setUniqueCommits(UniqueCommits uniqueCommits) {
            this.uniqueCommits = uniqueCommits;
        }

        public void setIssues(Map<JiraField, List<JiraIssue>> issues) {
            this.issues = issues;
        }

        public Map<JiraField, List<JiraIssue>> getIssues() {
            return issues;
        }

        public void setIssueStates(List<JiraField> issueStates) {
            this.issueStates = issueStates;
        }

        public List<JiraField> getIssueStates() {
            return issueStates;
        }

        public void setReviews(Map<ReviewData.State, List<ReviewData>> reviews) {
            this.reviews = reviews;
        }

        public Map<ReviewData.State, List<ReviewData>> getReviews() {
            return reviews;
        }

        public List<ReviewData.State> getReviewStates() {
            return reviewStates;
        }

        public void setIssueCount(int issueCount) {
            this.issueCount = issueCount;
        }

        public int getIssueCount() {
            return issueCount;
        }

        public void setReviewCount(int reviewCount) {
            this.reviewCount = reviewCount;
        }

        public int getReviewCount() {
            return reviewCount;
        }

        public void setIssueAssignees(List<JiraIssue> issueAssignees) {
            this.issueAssignees = issueAssignees;
        }

        public List<JiraIssue> getIssueAssignees() {
            return issueAssignees;
        }

        /**
         * Produces a burndown series: closed issues sorted by update time, each paired with the
         * number of issues that come after it in the sorted list, so open issues count as
         * remaining.
         */
        public List<Pair<Date, Integer>> getClosedIssueDates() {
            List<JiraIssue> issues = new ArrayList<>();
            for (List<JiraIssue> list : this.issues.values()) {
                issues.addAll(list);
            }

            // The comparator puts closed issues first, ordered by update time, and every open
            // issue after them; two open issues compare as equal.
            Collections.sort(issues, new Comparator<JiraIssue>() {
                @Override
                public int compare(JiraIssue jiraIssue, JiraIssue jiraIssue1) {
                    if (!closedIssueStates.contains(jiraIssue.getStatus().getName()) &&
                            !closedIssueStates.contains(jiraIssue1.getStatus().getName())) {
                        return 0;
                    } else if (!closedIssueStates.contains(jiraIssue.getStatus().getName())) {
                        return 1;
                    } else if (!closedIssueStates.contains(jiraIssue1.getStatus().getName())) {
                        return -1;
                    }
                    return jiraIssue.getUpdated().compareTo(jiraIssue1.getUpdated());
                }
            });
            List<Pair<Date, Integer>> result = new ArrayList<>();

            for (int i = 0; i < issues.size(); i++) {
                JiraIssue issue = issues.get(i);
                if (closedIssueStates.contains(issue.getStatus().getName())) {
                    // For three issues of which two are closed, the closed ones sit at indexes 0
                    // and 1 and get counts 2 and 1, while the open issue at index 2 adds no point.
                    result.add(Pair.newInstance(issue.getUpdated(), issues.size() - i - 1));
                }
            }
            return result;
        }

        /**
         * Returns false when there are no issue states, and otherwise true if any status name is
         * outside closedIssueStates.
         */
        public boolean isHasOpenIssues() {
            if (issueStates.isEmpty()) {
                return false;
            }
            for (JiraField issueState : this.issueStates) {
                if (!closedIssueStates.contains(issueState.getName())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * An empty state list yields false, so a report with no issues is not called all-closed.
         */
        public boolean isAllIssuesClosed() {
            if (issueStates.isEmpty()) {
                return false;
            }
            for (JiraField issueState : this.issueStates) {
                if (!closedIssueStates.contains(issueState.getName())) {
                    return false;
                }
            }
            return true;
        }

        public List<JiraField> getOpenIssueStates() {
            List<JiraField> openIssueStates = new ArrayList<>();
            for (JiraField issueState : issueStates) {
                if (!closedIssueStates.contains(issueState.getName())) {
                    openIssueStates.add(issueState);
                }
            }
            return openIssueStates;
        }

        /**
         * Flattens the by-state review lists into one new list that callers may sort without
         * changing the stored map.
         */
        private List<ReviewData> getAllReviews() {
            List<ReviewData> reviews = new ArrayList<>();
            for (List<ReviewData> list : this.reviews.values()) {
                reviews.addAll(list);
            }
            return reviews;
        }

        /**
         * Same burndown form as getClosedIssueDates, using the close date: reviews with a close
         * date come first in date order, each paired with the number of reviews after it, and
         * reviews without one only add to those counts.
         */
        public List<Pair<Date, Integer>> getClosedReviewDates() {
            List<ReviewData> reviews = getAllReviews();
            Collections.sort(reviews, new Comparator<ReviewData>() {
                @Override
                public int compare(ReviewData reviewData, ReviewData reviewData1) {
                    if (reviewData.getCloseDate() == null && reviewData1.getCloseDate() == null) {
                        return 0;
                    } else if (reviewData.getCloseDate() == null) {
                        return 1;
                    } else if (reviewData1.getCloseDate() == null) {
                        return -1;
                    }
                    return reviewData.getCloseDate().compareTo(reviewData1.getCloseDate());
                }
            });
            List<Pair<Date, Integer>> result = new ArrayList<>();

            for (int i = 0; i < reviews.size(); i++) {
                ReviewData review = reviews.get(i);
                if (review.getCloseDate() != null) {
                    result.add(Pair.newInstance(review.getCloseDate(), reviews.size() - i - 1));
                }
            }

            return result;
        }

        /**
         * Counts reviews in any state other than Draft, Closed or Dead; Draft reviews were already
         * dropped during fetching, so that check never matches stored data.
         */
        public int getOpenReviewCount() {
            List<ReviewData> reviews = getAllReviews();
            int c = 0;
            for (ReviewData review : reviews) {
                ReviewData.State state = review.getState();
                if (state != ReviewData.State.Draft &&
                        state != ReviewData.State.Closed &&
                        state != ReviewData.State.Dead) {
                    c++;
                }
            }
            return c;
        }

        public boolean isSomeReviewsOpen() {
            return getOpenReviewCount() > 0;
        }

        /**
         * Returns false when no reviews exist, so that the template does not show an empty report
         * as fully reviewed.
         */
        public boolean isAllReviewsClosed() {
            List<ReviewData> reviews = getAllReviews();
            if (reviews.isEmpty()) {
                return false;
            }

            return getOpenReviewCount() == 0;
        }

        /**
         * Builds a cumulative commit series: the copied changesets are sorted with
         * ChangeSet.COMPARE_TOWARDS_FUTURE and each date is paired with its zero-based index, so
         * the first point has count 0.
         */
        public List<Pair<Date, Integer>> getCommitDates() {
            List<ChangeSet> changeSets = new ArrayList<>();
            for (ChangeSet cs : uniqueCommits.changesets) {
                changeSets.add(cs);
            }

            List<Pair<Date, Integer>> result = new ArrayList<>();

            Collections.sort(changeSets, ChangeSet.COMPARE_TOWARDS_FUTURE);
            for (int i = 0; i < changeSets.size(); i++) {
                result.add(Pair.newInstance(changeSets.get(i).getDateValue(), i));
            }

            return result;
        }

        public void setIncompleteReviewers(List<ReviewerData> incompleteReviewers) {
            this.incompleteReviewers = incompleteReviewers;
        }

        public List<ReviewerData> getIncompleteReviewers() {
            return incompleteReviewers;
        }

        public void setReviewsByCsid(Map<String, List<DetailedReviewData>> reviewsByCsid) {
            this.reviewsByCsid = reviewsByCsid;
        }

        public void setJiraIssueList(JiraQueryService.JiraIssueList jiraIssueList) {
            this.jiraIssueList = jiraIssueList;
        }

        public String getFixVersion() {
            return fixVersion;
        }

        public void setFixVersion(String fixVersion) {
            this.fixVersion = fixVersion;
        }

        public void setRequestURL(String requestUrl) {
            this.requestUrl = requestUrl;
        }

        public String getRequestUrl() {
            return requestUrl;
        }
    }

    /**
     * Pairs the report's changesets with their authors' user data and indexes the authors by user
     * name so the template can look one up per commit.
     */
    public static class UniqueCommits {
        private final List<ChangeSet> changesets;
        private final List<UserData> authors;
        private final Map<String, UserData> authorMap;

        public UniqueCommits(List<ChangeSet> changesets, List<UserData> authors) {
            this.changesets = changesets;
            this.authors = authors;
            this.authorMap = new HashMap<>();
            // If two entries share a user name, the later one replaces the earlier in the map,
            // while the authors list keeps both.
            for (UserData userData : authors) {
                authorMap.put(userData.getUserName(), userData);
            }
        }

        public List<ChangeSet> getChangesets() {
            return changesets;
        }

        public List<UserData> getAuthors() {
            return authors;
        }

        public int getCount() {
            return changesets.size();
        }

        /**
         * Returns null for a name with no mapped user data, such as a committer the mapping
         * service did not resolve.
         */
        public UserData getUser(String username) {
            return authorMap.get(username);
        }

    }
}
