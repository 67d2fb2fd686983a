/*
 * Answers one API request. The handler parses a command name and its parameters, and handleCommand
 * passes it to a do method. That method checks the caller, resolves the repository, reads from the
 * revision cache or the search manager, and writes the reply through the handler's nested open and
 * close calls. The parameter helpers do not stop on a problem; they queue errors on the handler,
 * and each command calls handleErrors once after reading every parameter, so one reply reports
 * every problem found. getAuthTokenParam sets mUser and getRepositoryParam sets mDB, and later
 * steps read both, so they must run first and the instance carries this state between calls.
 */
package com.evbevex.fisheye.api;

import com.atlassian.crucible.spi.rpc.data.LoginResult;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.search.SearchResults;
import com.evbevex.fisheye.search.query.FishQuery;
import com.evbevex.fisheye.search.query.ReturnClause;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.google.common.base.Strings;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** The guts of the fisheye json/xml api */
public class ApiImplementation {

    /**
     * Command names are matched case-insensitively by handleCommand, so "LISTREPOSITORIES" reaches
     * the same branch as "listRepositories".
     */
    public static final String CMD_LOGIN = "login";
    public static final String CMD_LOGOUT = "logout";

    public static final String CMD_LISTREPS = "listRepositories";
    public static final String CMD_LISTPATHS = "listPaths";
    public static final String CMD_LISTPATHHISTORY = "listPathHistory";
    public static final String CMD_GETREV = "getRevision";
    public static final String CMD_GETCHANGESET = "getChangeset";
    public static final String CMD_LISTCHANGESETS = "listChangesets";
    public static final String CMD_GETCSBOUNDS = "getChangesetBounds";
    public static final String CMD_QUERY = "query";
    public static final String CMD_LISTREVTAGS = "listTagsForRevision";

    /**
     * The two version commands are dispatched without reading an auth token, so they answer
     * anonymous callers even when anonymous access is turned off.
     */
    public static final String CMD_FE_VERSION = "fisheyeVersion";
    public static final String CMD_CRU_VERSION = "crucibleVersion";

    /**
     * Upper bound on how many changesets listChangesets asks for; a larger or absent maxReturn
     * parameter becomes this value.
     */
    private static final int MAX_MAX_RETURN = 3000;

    /**
     * Source of the parsed parameters and sink for every reply and every queued error.
     */
    private final BaseApiHandler api;
    private final RepositoryManager repositoryManager;
    private final UserManager um;


    /**
     * Revision cache of the last repository resolved by getRepositoryParam; it stays null until
     * then, so each command that reads it calls getRepositoryParam and returns on queued errors
     * before touching it.
     */
    private RevisionCache mDB;

    /**
     * Caller identity set by getAuthTokenParam; it stays null for an anonymous caller and is
     * passed as it is to the permission check and to logout.
     */
    private UserLogin mUser = null;

    /**
     * Get a new handler. Will default to using the application configuration
     * for repositories and users
     *
     * @param api the api handler to use.
     */
    public ApiImplementation(BaseApiHandler api) {
        // Takes both managers from the global application config at the moment of construction.
        this(api, AppConfig.getsConfig().getRepositoryManager(), AppConfig.getsConfig().getUserManager());
    }

    /**
     * Get a new handler.
     *
     * @param api               the api handler to use.
     * @param repositoryManager the container for repository handles
     * @param um                the manager for Fisheye users
     */
    public ApiImplementation(BaseApiHandler api, RepositoryManager repositoryManager, UserManager um) {
        this.api = api;
        this.repositoryManager = repositoryManager;
        this.um = um;
    }

    /**
     * True once any parameter, auth or repository step has queued an error on the handler.
     */
    private boolean hasErrors() {
        return !api.getErrors().isEmpty();
    }

    /**
     * Joins every queued error, each followed by a newline, into one error reply; for example,
     * errors "a" and "b" send "a\nb\n". Returns true when it has sent, so the caller returns at
     * once instead of starting a normal reply.
     */
    private boolean handleErrors() throws IOException {

        if (!hasErrors()) return false;

        List<String> errors = api.getErrors();
        StringBuilder buf = new StringBuilder();
        for (String error : errors) {
            buf.append(error).append("\n");
        }
        api.sendError(buf.toString());
        return true;
    }

    /**
     * pos is the zero-based positional index and name the named form; a missing value queues an
     * error citing pos + 1, so pos 2 is reported as argument number 3. Null is returned and left
     * for handleErrors to act on.
     */
    private String getRequiredStringParam(int pos, String name) {
        String v = api.getStringParam(pos, name);
        if (v == null) {
            api.addError("parameter '" + name + "' required but missing (argument number " + (pos + 1) + ").");
        }
        return v;
    }

    /**
     * Same contract as getRequiredStringParam, for numeric parameters.
     */
    private Long getRequiredLongParam(int pos, String name) {
        Long value = api.getLongParam(pos, name);
        if (value == null) {
            api.addError("parameter '" + name + "' required but missing (argument number " + (pos + 1) + ").");
        }

        return value;
    }

    /**
     * The same message is used for an unknown repository and for one the caller may not access, so
     * the reply does not tell the two apart.
     */
    protected static final String INVALID_REPO_ERROR_MSG = "Repository unavailable: %s";

    /**
     * Resolves the named repository, checks that mUser may access it, acquires its engine and
     * stores the engine's revision cache in mDB as a side effect. On any failure it queues an
     * error and returns null, leaving mDB as it was.
     */
    private RepositoryEngine getRepositoryParam(int pos, String name) throws IOException {
        String repName;

        repName = getRequiredStringParam(pos, name);
        // Errors queued by earlier steps count here too, so a failed auth check skips the
        // repository lookup entirely.
        if (hasErrors()) return null;

        try {
            RepositoryHandle h = repositoryManager.getRepository(repName);

            // The access check reads mUser, so getAuthTokenParam must run before this, as it does
            // in each command.
            if (h == null || (!accessAllowed(h))) {
                api.addError(String.format(INVALID_REPO_ERROR_MSG, repName));
                return null;
            } else {
                RepositoryEngine rcfg = h.acquireEngine();

                mDB = rcfg.getRevisionCache();
                return rcfg;
            }
        } catch (RepositoryHandle.StateException e) {
            // A handle in the wrong state becomes a queued error rather than a thrown one, so the
            // command still ends in handleErrors.
            api.addError("repository not in correct state: " + e.getMessage());
        }
        return null;
    }

    /**
     * Sets mUser from the first source that applies: a non-empty auth token at position 0, checked
     * by the context; the user the context already holds; or nobody, which passes only when the
     * security config allows anonymous access. Every outcome other than success queues an error
     * rather than sending one.
     */
    private void getAuthTokenParam() {
        BaseApiHandler.Context context = api.getContext();
        String authString = api.getStringParam(0, "auth");
        if (!Strings.isNullOrEmpty(authString)) {
            try {
                // A null result means the token matched no login; a DbException is logged and
                // reported with a generic message instead of its own text.
                mUser = context.checkAuth(authString);
                if (mUser == null) {
                    api.addError("Given auth token not valid");
                }
            } catch (DbException e) {
                api.addError("Internal error with login");
                Logs.APP_LOG.warn("problem logging in user", e);
            }
        } else {
            if (context.getUser() != null) {
                mUser = context.getUser();
            } else {
                // no user known: only go on if anonymous access is allowed
                RootConfig cfg = AppConfig.getsConfig();
                if (!cfg.getConfig().getSecurity().getAllowAnon()) {
                    api.addError("anon access forbidden");
                }
            }
        }
    }

    /**
     * Handle this api request.
     *
     * @throws IOException if an IO error occurs.
     */
    public void handle() throws IOException {
        // parseCommand may itself queue errors, and those are sent before the null check.
        String cmd = api.parseCommand();
        if (handleErrors()) return;

        if (cmd == null) {
            api.sendError("Error determining command");
            return;
        }

        // Guarded so that debugParams is only built when debug logging is on.
        if (Logs.APP_LOG.isDebugEnabled()) {
            Logs.APP_LOG.debug("API " + cmd + " " + api.debugParams());
        }

        handleCommand(cmd);
    }

    /**
     * Each branch owns the whole reply, including any error; an unrecognised name gets a single
     * error that repeats it.
     */
    private void handleCommand(String command) throws IOException {

        if (CMD_LISTPATHHISTORY.equalsIgnoreCase(command)) {
            doListPathHistory();
        } else if (CMD_GETREV.equalsIgnoreCase(command)) {
            doGetRevision();
        } else if (CMD_LISTREVTAGS.equalsIgnoreCase(command)) {
            doListTagsRevision();
        } else if (CMD_LISTCHANGESETS.equalsIgnoreCase(command)) {
            doListChangesets();
        } else if (CMD_GETCHANGESET.equalsIgnoreCase(command)) {
            doGetChangeset();
        } else if (CMD_LISTREPS.equalsIgnoreCase(command)) {
            doListRepositories();
        } else if (CMD_LISTPATHS.equalsIgnoreCase(command)) {
            doListPaths();
        } else if (CMD_QUERY.equalsIgnoreCase(command)) {
            doQuery();
        } else if (CMD_FE_VERSION.equalsIgnoreCase(command)) {
            doFishEyeVersion();
        } else if (CMD_CRU_VERSION.equalsIgnoreCase(command)) {
            doCrucibleVersion();
        } else if (CMD_LOGIN.equalsIgnoreCase(command)) {
            doLogin();
        } else if (CMD_LOGOUT.equalsIgnoreCase(command)) {
            doLogout();
        } else {

            api.sendError("unknown command " + command);
        }
    }

    /**
     * Runs a query string against one repository's search manager. The result is sent as table
     * rows when the search yields tabular results, and otherwise as a list of revision keys.
     */
    private void doQuery() throws IOException {
        getAuthTokenParam();
        RepositoryEngine rep = getRepositoryParam(1, "rep");
        String query = getRequiredStringParam(2, "query");
        if (handleErrors()) return;

        List<String> errors = new ArrayList<String>();
        // parse returns null on failure and fills errors with the reasons, which then go out
        // through the usual error path.
        FishQuery q = FishQuery.parse(query, errors);

        if (q == null) {
            api.addErrors(errors);
            handleErrors();
            return;
        }

        try {
            SearchManager search = rep.getSearchManager();
            SearchResults collator = search.runQuery(q, true);

            api.startResponse();

            if (collator.hasTabularResults()) {
                sendTabularResults(collator);
            } else {
                sendRevisionResults(collator);
            }

            api.endResponse();
        } catch (Exception e) {
            // Any failure during the search or while writing output is logged at debug level, and
            // its message is sent as the error.
            logApiException(e);
            api.sendError(e.getMessage());
        }
    }

    /**
     * Writes one "row" struct per result row, with one member per return-clause field in field
     * order, so column c of the row is read with field c's type.
     */
    private void sendTabularResults(SearchResults results) throws Exception {
        ReturnClause returnClause = results.getReturnClause();

        api.openArray();
        SearchResults.TabularResultsIterator i = results.iterateData(0);
        while (i.hasNext()) {
            api.openArrayValue();
            SearchResults.ResultRow row = i.nextRow();

            // Attributes go between openStruct0 and openStruct1 and members after it; every struct
            // written in this class keeps that order.
            api.openStruct0("row");

            api.openStruct1();
            for (int c = 0; c < returnClause.numFields(); c++) {
                sendField(returnClause, row, c);
            }
            api.closeStruct("row");
            api.closeArrayValue();
        }
        api.closeArray();
    }

    /**
     * Picks the writer by the field's declared type; any type without its own case falls through
     * to writeTextMember.
     */
    private void sendField(ReturnClause md, SearchResults.ResultRow row, int c) throws IOException {
        String columnName;
        ReturnClause.Field f = md.getField(c);
        columnName = f.getColumnName();

        switch (f.getType()) {
            case DATE:
                // Dates are sent as epoch milliseconds; a value that Instant.from cannot read as
                // an instant throws, and doQuery catches and reports that.
                api.writeDateMember(columnName, Instant.from(row.getDate(c)).toEpochMilli());
                break;
            case INTEGER:
                api.writeIntMember(columnName, row.getInt(c));
                break;
            case STRING_ARRAY:
                api.writeTextArrayMember(columnName, row.getStringArray(c));
                break;
            case MAP_ARRAY:
                String entryName;
                // Map entries in a "reviews" column are tagged "review"; every other map column
                // uses "entry".
                if ("reviews".equals(columnName)) {
                    entryName = "review";
                } else {
                    entryName = "entry";
                }
                api.writeTextMapMember(columnName, entryName, row.getMapArray(c));
                break;
            default:
                api.writeTextMember(columnName, row.getString(c));
        }
    }

    /**
     * Sends only the path and revision of each hit, not the full revision details.
     */
    private void sendRevisionResults(SearchResults results) throws Exception {
        api.openArray();
        SearchResults.RevisionResultsIterator i = results.iterateRevisions(0);
        while (i.hasNext()) {
            api.openArrayValue();
            sendRevisionKey(i.nextItem().getRevInfoKey());
            api.closeArrayValue();
        }
        api.closeArray();
    }

    /**
     * Path and rev are written as attributes, and the struct has no members.
     */
    private void sendRevisionKey(RevInfoKey rev) throws IOException {
        api.openStruct0("revisionkey");
        api.writeTextAttribute("path", rev.getPath().getPath());
        api.writeTextAttribute("rev", rev.getRev());
        api.openStruct1();
        api.closeStruct("revisionkey");
    }

    /**
     * Logs out the user that getAuthTokenParam resolved and answers true; a database failure sends
     * a generic error instead.
     */
    private void doLogout() throws IOException {
        getAuthTokenParam();
        if (handleErrors()) return;
        try {
            api.getContext().logout(mUser);
            boolean result = true;
            api.startResponse();
            api.writeBooleanValue(result);
            api.endResponse();
        } catch (DbException e) {
            api.sendError("Internal error with logout");
            Logs.APP_LOG.warn("problem logout", e);
        }
    }

    /**
     * Fixed version string, written without any auth check.
     */
    private void doFishEyeVersion() throws IOException {
        api.startResponse();
        api.writeTextValue("4.5.3");
        api.endResponse();
    }

    private void doCrucibleVersion() throws IOException {
        api.startResponse();
        // When not running as Crucible the reply is an empty string, not an error.
        if (AppConfig.isCrucible()) {
            api.writeTextValue("4.5.3");
        } else {
            api.writeTextValue("");
        }
        api.endResponse();
    }

    /**
     * Reads username and password from positions 0 and 1, the slots other commands use for auth
     * and repository, and checks no existing auth. On success the reply is the token from the
     * login result.
     */
    private void doLogin() throws IOException {
        String username = getRequiredStringParam(0, "username");
        String password = getRequiredStringParam(1, "password");
        if (handleErrors()) return;

        try {
            LoginResult result = api.getContext().login(username, password);

            // A login the context rejects comes back in result.error rather than as an exception,
            // and that text is sent as the error.
            if (result.error != null) {
                api.sendError(result.error);
                return;
            }
            api.startResponse();
            api.writeTextValue(result.token);
            api.endResponse();
        } catch (DbException e) {
            api.sendError("Internal error with login");
            Logs.APP_LOG.warn("problem logging in user", e);
        } catch (LicensePolicyException e) {
            // License policy problems show their own message to the caller, while database
            // failures are hidden behind a generic one.
            api.sendError("Problem with login: " + e.getMessage());
            Logs.APP_LOG.warn("problem logging in user", e);
        }
    }

    /**
     * Lists one directory: subdirectories first, then files, each as a pathinfo struct. The
     * directory check and both listing reads run before startResponse, so a DbException in any of
     * them still yields a plain error reply.
     */
    private void doListPaths() throws IOException {
        getAuthTokenParam();
        getRepositoryParam(1, "rep");
        String path = getRequiredStringParam(2, "path");
        if (handleErrors()) return;

        // Reaching here means getRepositoryParam succeeded and set mDB; had it failed,
        // handleErrors would already have returned.
        Path dir = new Path(path);
        try {
            if (!mDB.isDir(dir)) {
                api.sendError("not a directory: " + path);
                return;
            }
        } catch (DbException e) {
            ApiImplementation.logApiException(e);
            api.sendError(e.getMessage());
            return;
        }


        Path[] dirs;
        try {
            dirs = mDB.listDirs(dir);
        } catch (DbException e) {
            ApiImplementation.logApiException(e);
            api.sendError(e.getMessage());
            return;
        }

        Path[] files;
        try {
            files = mDB.listFiles(dir);
        } catch (DbException e) {
            ApiImplementation.logApiException(e);
            api.sendError(e.getMessage());
            return;
        }

        api.startResponse();


        api.openArray();

        // Directories are always reported as not head-deleted, since no history is read for them.
        for (int i = 0; i < dirs.length; i++) {
            Path child = dirs[i];
            api.openArrayValue();
            sendPathInfo(child.getName(), false, true, false);
            api.closeArrayValue();
        }

        for (int i = 0; i < files.length; i++) {
            Path child = files[i];
            api.openArrayValue();
            try {
                // One history lookup per file decides whether its head is deleted.
                FileHistory history = mDB.getFileHistory(child);
                sendPathInfo(child.getName(), true, false, isHeadDeleted(history));
            } catch (DbException e) {
                ApiImplementation.logApiException(e);
                api.sendError(e.getMessage());
                return;
            }
            api.closeArrayValue();
        }

        api.closeArray();
        api.endResponse();
    }

    /**
     * A file counts as deleted only when it has a head revision and that revision is dead; a
     * missing head, or a head not found in the history, gives false.
     */
    private boolean isHeadDeleted(FileHistory history) throws DbException {
        String head = history.getHead();
        if (head == null) return false;
        FileRevision rev = history.getRevision(head);
        return rev == null ? false : rev.isDead();
    }

    /**
     * isFile and isDir are passed separately; each caller here sets exactly one of them true.
     */
    private void sendPathInfo(String name, boolean isFile, boolean isDir, boolean isHeadDeleted) throws IOException {
        api.openStruct0("pathinfo");
        api.writeTextAttribute("name", name);
        api.writeBooleanAttribute("isFile", isFile);
        api.writeBooleanAttribute("isDir", isDir);
        api.writeBooleanAttribute("isHeadDeleted", isHeadDeleted);
        api.openStruct1();
        api.closeStruct("pathinfo");
    }

    /**
     * Lists the names of repositories the caller may access, silently leaving out the rest, so an
     * empty array can mean none exist or none are allowed. Each check goes through accessAllowed.
     */
    private void doListRepositories() throws IOException {
        getAuthTokenParam();
        if (handleErrors()) return;


        List reps = repositoryManager.getHandles();
        api.startResponse();


        api.openArray();


        for (Iterator iterator = reps.iterator(); iterator.hasNext(); ) {
            RepositoryHandle rep = (RepositoryHandle) iterator.next();
            if (accessAllowed(rep)) {
                api.openArrayValue();
                api.writeTextValue(rep.getName());
                api.closeArrayValue();
            }
        }


        api.closeArray();
        api.endResponse();
    }

    /**
     * Looks up a changeset by id; an IllegalArgumentException from the cache and a null result
     * both end in the same "not a valid changeset id" error.
     */
    private void doGetChangeset() throws IOException {
        getAuthTokenParam();
        RepositoryEngine rcfg = getRepositoryParam(1, "rep");
        String csid = getRequiredStringParam(2, "csid");
        if (handleErrors()) return;

        ChangeSet cs;
        // rcfg is non-null here, because a failed repository lookup queues an error and
        // handleErrors returns above.
        RevisionCache crep = rcfg.getRevisionCache();


        cs = null;
        try {


            try {
                cs = crep.getChangeSet(csid);
            } catch (IllegalArgumentException e) {
            }


            if (cs == null) {
                api.sendError("not a valid changeset id: " + csid);
                return;
            }
        } catch (DbException e) {
            ApiImplementation.logApiException(e);
            api.sendError(e.getMessage());
            return;
        }

        sendChangeset(cs);
    }

    /**
     * Lists the ids of recent changesets under a directory, optionally limited to a date range and
     * capped in count.
     */
    private void doListChangesets() throws IOException {
        getAuthTokenParam();
        getRepositoryParam(1, "rep");
        String path = getRequiredStringParam(2, "path");
        Long startDate = api.getDateParam(3, "start");
        Long endDate = null;
        // The end date is read only when a start date is given, so an end date on its own is
        // ignored.
        if (startDate != null)
            endDate = api.getDateParam(4, "end");

        Long max = api.getLongParam(5, "maxReturn");
        int maxReturn;
        // Caps the requested count: 50 stays 50, 5000 becomes 3000, and no value gives 3000.
        if (max != null) {
            maxReturn = Math.min(MAX_MAX_RETURN, max.intValue());
        } else {
            maxReturn = MAX_MAX_RETURN;
        }
        if (handleErrors()) return;

        List<String> csids;
        RecentChangesParams2 params = new RecentChangesParams2();

        try {
            Path dir = new Path(path);
            // The path must name a directory; a file path is refused before any search runs.
            if (!mDB.isDir(dir)) {
                api.sendError("not a directory: " + path);
                return;
            } else {
                params.setBasePath(dir);
            }
        } catch (DbException e) {
            ApiImplementation.logApiException(e);
            api.sendError(e.getMessage());
            return;
        }

        // The min and max dates are set only when given; otherwise params keeps its own values.
        params.setMaxReturn(maxReturn);
        if (startDate != null) {
            params.setMinDate(startDate);
        }

        if (endDate != null) {
            params.setMaxDate(endDate);
        }

        try {
            csids = mDB.findRecentChangeSetIds(params);
        } catch (DbException e) {
            ApiImplementation.logApiException(e);
            api.sendError(e.getMessage());
            return;
        }


        // The effective cap is echoed back in the reply's maxReturn attribute.
        sendChanges(csids, maxReturn);
    }

    /**
     * getRevision and listTagsForRevision share the same parsing; a null return means an error has
     * already been sent.
     */
    private void doGetRevision() throws IOException {
        FileRevision rInfo = parseRevisionRequest();
        if (rInfo == null) return;
        sendInfo(rInfo);
    }

    private void doListTagsRevision() throws IOException {
        FileRevision rInfo = parseRevisionRequest();
        if (rInfo == null) return;
        sendListTagsForRevision(rInfo);
    }

    /**
     * Reads auth, repository, path and revision, then looks up that exact file revision. Every
     * failure sends its own error and returns null, so callers only need to return.
     */
    private FileRevision parseRevisionRequest() throws IOException {
        getAuthTokenParam();
        getRepositoryParam(1, "rep");
        String path = getRequiredStringParam(2, "path");
        String rev = getRequiredStringParam(3, "rev");
        if (handleErrors()) return null;

        try {
            RevInfoKey rik = new RevInfoKey(new Path(path), rev);
            FileRevision rinfo = mDB.getFileRevision(rik);

            if (rinfo == null) {
                api.sendError("file/revision not found: " + rik);
                return null;
            } else {
                return rinfo;
            }
        } catch (DbException e) {
            ApiImplementation.logApiException(e);
            api.sendError(e.getMessage());
            return null;
        }
    }

    /**
     * Tags come back untyped and are cast to String one at a time.
     */
    private void sendListTagsForRevision(FileRevision rinfo) throws IOException {
        api.startResponse();


        api.openArray();

        for (Object o : rinfo.getTags()) {
            String tag = (String) o;
            api.openArrayValue();
            api.writeTextValue(tag);
            api.closeArrayValue();
        }
        api.closeArray();

        api.endResponse();
    }


    /**
     * Sends the full history of one path; a null history means the cache does not know the path.
     */
    private void doListPathHistory() throws IOException {
        getAuthTokenParam();
        getRepositoryParam(1, "rep");
        String path = getRequiredStringParam(2, "path");
        if (handleErrors()) return;

        FileHistory info;

        try {
            info = mDB.getFileHistory(new Path(path));
        } catch (DbException e) {
            ApiImplementation.logApiException(e);
            api.sendError(e.getMessage());
            return;
        }
        if (info != null) {
            sendInfo(info);
        } else {
            api.sendError("path not found: " + path);
        }
    }

    /**
     * The changeset's id, date, author and branch are attributes; its log message and the keys of
     * its file revisions are members.
     */
    private void sendChangeset(ChangeSet cs) throws IOException {
        api.startResponse();


        String branch = cs.getBranch();


        api.openStruct0("changeset");
        api.writeTextAttribute("csid", cs.getId());
        api.writeDateAttribute("date", cs.getDate());
        api.writeTextAttribute("author", cs.getAuthor());
        api.writeTextAttribute("branch", branch);
        api.openStruct1();


        api.writeTextMember("log", cs.getComment());
        api.openArrayMember("revisions");


        for (FileRevision revision : cs.getFileRevisions()) {
            api.openArrayValue();
            sendRevisionKey(revision.getRevInfoKey());
            api.closeArrayValue();
        }


        api.closeArrayMember("revisions");
        api.closeStruct("changeset");

        api.endResponse();
    }

    private void sendInfo(FileRevision info) throws IOException {
        api.startResponse();
        writeRevisionInfo(info);
        api.endResponse();
    }

    /**
     * Revisions are sorted oldest first and then reversed, so the reply lists the newest first;
     * sorting a copy leaves the history's own collection in its order.
     */
    private void sendInfo(FileHistory info) throws IOException {
        api.startResponse();

        api.openStruct0("history");

        api.openStruct1();
        api.openArrayMember("revisions");

        Collection<FileRevision> origRevs = info.getRevisions();
        List<FileRevision> revisions = new ArrayList<FileRevision>(origRevs);
        Collections.sort(revisions, FileRevision.OLDEST_FIRST_COMPARATOR);
        Collections.reverse(revisions);

        for (FileRevision revision : revisions) {
            api.openArrayValue();
            writeRevisionInfo(revision);
            api.closeArrayValue();
        }

        api.closeArrayMember("revisions");
        api.closeStruct("history");

        api.endResponse();
    }

    /**
     * Writes one revision's attributes, then its log message as the only member.
     */
    private void writeRevisionInfo(FileRevision rinfo) throws IOException {
        api.openStruct0("revision");
        api.writeTextAttribute("path", rinfo.getPath().getPath());
        api.writeTextAttribute("rev", rinfo.getRevision());
        api.writeTextAttribute("author", rinfo.getAuthor());
        api.writeDateAttribute("date", rinfo.getDate());

        String state;

        // The flags are checked in this order, so a revision flagged both dead and added reports
        // "deleted".
        if (rinfo.isDead()) {
            state = "deleted";
        } else if (rinfo.isAdded()) {
            state = "added";
        } else {
            state = "changed";
        }

        api.writeTextAttribute("state", state);
        api.writeIntAttribute("totalLines", rinfo.getLineCount());
        api.writeIntAttribute("linesAdded", rinfo.getLinesAdded());
        api.writeIntAttribute("linesRemoved", rinfo.getLinesRemoved());
        // The csid attribute is left out when the revision has no changeset id.
        String csid = getChangesetId(rinfo);
        if (csid != null) api.writeTextAttribute("csid", csid);
        // When ancestors exist, the ancestor on the same branch wins, otherwise the first listed
        // ancestor is used; a null rev from either leaves the attribute out.
        if (!rinfo.getAncestors().isEmpty()) {
            String arev = null;
            if (rinfo.getAncestorOnBranch() != null) {
                arev = rinfo.getAncestorOnBranch().getRev();
            }
            else {
                arev = ((RevInfoKey) rinfo.getAncestors().get(0)).getRev();
            }

            if (arev != null) api.writeTextAttribute("ancestor", arev);
        }
        api.openStruct1();

        api.writeTextMember("log", rinfo.getComment());
        api.closeStruct("revision");
    }

    /**
     * The ids are written in the order the cache returned them.
     */
    private void sendChanges(List<String> changesets, int maxReturn) throws IOException {
        api.startResponse();

        api.openStruct0("changesets");

        api.writeIntAttribute("maxReturn", maxReturn);

        api.openStruct1();
        api.openArrayMember("csids");

        for (String changeset : changesets) {
            api.openArrayValue();
            api.writeTextValue(changeset);
            api.closeArrayValue();
        }

        api.closeArrayMember("csids");
        api.closeStruct("changesets");

        api.endResponse();
    }

    /**
     * Log an exception thrown by an api command.
     *
     * @param e exception to log
     */
    public static void logApiException(Throwable e) {
        // Logged only at debug level, so these failures appear only when debug logging is on.
        Logs.APP_LOG.debug("api execution error", e);
    }

    private String getChangesetId(FileRevision rinfo) {

        String changeSetId = rinfo.getChangeSetId();

        return changeSetId;
    }

    /**
     * Asks the user manager whether mUser, null for an anonymous caller, may use the repository,
     * then closes the current Hibernate session before returning the answer; listRepositories runs
     * this once per repository.
     */
    private boolean accessAllowed(RepositoryHandle h) {
        boolean allowed = um.hasPermissionToAccess(mUser, h);
        HibernateUtil.closeSession();
        if (Logs.APP_LOG.isDebugEnabled()) {
            Logs.APP_LOG.debug("ApiImplementation.accessAllowed: User "
                    + (mUser == null ? "null" : mUser.getName())
                    + (allowed ? " is " : " is not ")
                    + "allowed to access repo "
                    + h.getName()
            );
        }

        return allowed;
    }
}
