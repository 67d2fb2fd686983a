/*
 * Receives commit events and runs every registered commit hook module against the committed
 * changeset, then emails any errors back to the committer. Modules live in a concurrent map keyed
 * by module key, and each read re-derives a module's enabled flag: smart-commit modules take it
 * from their stored config row, and all other modules are always enabled. On a commit, details are
 * fetched under impersonation and the hooks run in turn. Errors are collected per hook, grouped by
 * hook key and command, rendered through HTML and plain-text Velocity templates, and sent as one
 * notification. The Spring lifecycle callbacks register and unregister this object with the event
 * publisher.
 */
package com.atlassian.fecru.plugin.commithook.internal;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.Operation;
import com.atlassian.crucible.spi.services.ServerException;
import com.atlassian.crucible.spi.services.UserService;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.plugin.commithook.PluginMetadata;
import com.atlassian.fecru.plugin.commithook.api.CommitHook;
import com.atlassian.fecru.plugin.commithook.api.ErrorMessages;
import com.atlassian.fecru.plugin.commithook.util.EncodingUtils;
import com.atlassian.fecru.plugin.commithook.util.MapBuilder;
import com.atlassian.fisheye.event.CommitEvent;
import com.atlassian.fisheye.event.DvcsCommitEvent;
import com.atlassian.fisheye.plugin.web.helpers.VelocityHelper;
import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.atlassian.fisheye.spi.data.NotificationData;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import com.atlassian.fisheye.spi.services.LinkService;
import com.atlassian.fisheye.spi.services.NotificationService;
import com.atlassian.fisheye.spi.services.RepositoryService;
import com.atlassian.fisheye.spi.services.RevisionDataService;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.ao.DBParam;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Stores and provides access to the CommitHook instances.
 */
public class DefaultCommitHookManager implements CommitHookManager, InitializingBean, DisposableBean
{
    private static final Logger LOG = LoggerFactory.getLogger(DefaultCommitHookManager.class);

    /**
     * Registered modules by module key; concurrent because registration and commit handling may
     * happen on different threads.
     */
    private final ConcurrentMap<String, CommitHookModule> hooksByKey;
    private final EventPublisher eventPublisher;
    private final ImpersonationService impersonationService;
    private final RevisionDataService revisionDataService;
    private final RepositoryService repositoryService;
    private final UserService userService;
    private final NotificationService notificationService;
    private final VelocityHelper velocityHelper;
    private final LinkService linkService;
    private final RepositoryManager repositoryManager;
    private final ActiveObjects ao;
    /**
     * Used when a smart-commit module has no stored config row; set once in the constructor from
     * the repositories present at that time.
     */
    private boolean smartCommitsEnabledByDefault;

    public DefaultCommitHookManager(
            EventPublisher eventPublisher,
            ImpersonationService impersonationService,
            RevisionDataService revisionDataService,
            RepositoryService repositoryService,
            UserService userService,
            NotificationService notificationService,
            VelocityHelper velocityHelper,
            LinkService linkService,
            RepositoryManager repositoryManager,
            ActiveObjects ao)
    {
        this.eventPublisher = eventPublisher;
        this.impersonationService = impersonationService;
        this.revisionDataService = revisionDataService;
        this.repositoryService = repositoryService;
        this.userService = userService;
        this.notificationService = notificationService;
        this.velocityHelper = velocityHelper;
        this.linkService = linkService;
        this.ao = ao;

        hooksByKey = new ConcurrentHashMap<String, CommitHookModule>();
        this.repositoryManager = repositoryManager;
        // Smart commits start enabled by default only when no DVCS repository is configured, e.g.
        // a server holding only non-DVCS repositories gets true.
        smartCommitsEnabledByDefault = !hasDvcsRepositories();
    }

    /**
     * Scans every repository handle and returns true on the first whose configured SCM type
     * reports itself as DVCS; false when there are no handles.
     */
    public boolean hasDvcsRepositories()
    {
        for (RepositoryHandle repositoryHandle : repositoryManager.getHandles())
        {
            final ScmType type = repositoryHandle.getCfg().getRepositoryType();
            if (type.isDvcs())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * putIfAbsent means the first module registered under a key wins; a later module with the same
     * key is ignored rather than replacing it.
     */
    public void register(CommitHookModule commitHookModule)
    {
        hooksByKey.putIfAbsent(commitHookModule.getKey(), commitHookModule);
    }

    /**
     * Removes whatever module is stored under this key, even if it is a different instance from
     * the one passed in.
     */
    public void unregister(CommitHookModule commitHookModule)
    {
        hooksByKey.remove(commitHookModule.getKey());
    }

    /**
     * Returns null for an unknown key; otherwise it mutates the shared module's enabled flag
     * before returning it, so every lookup reflects the current stored config.
     */
    public CommitHookModule getCommitHookModule(String key)
    {
        CommitHookModule module = hooksByKey.get(key);
        if (module != null)
        {
            if (module.isSmartCommit())
            {
                // A missing row yields null, which toBooleanDefaultIfNull replaces with the
                // default; e.g. no row and no DVCS repositories gives enabled = true.
                final CommitHookConfig config = ao.get(CommitHookConfig.class, module.getKey());
                module.setEnabled(
                        BooleanUtils.toBooleanDefaultIfNull(config != null ? config.isEnabled() : null, smartCommitsEnabledByDefault));
            }
            else
            {
                module.setEnabled(true);
            }
        }
        return module;
    }

    /**
     * Copies into a new list so callers get a snapshot; each element goes through
     * getCommitHookModule, so enabled flags are refreshed on every call.
     */
    public Collection<CommitHookModule> getCommitHookModules()
    {
        return Lists.newArrayList(Collections2.transform(hooksByKey.keySet(), new Function<String, CommitHookModule>()
        {
            @Override
            public CommitHookModule apply(final String key)
            {
                return getCommitHookModule(key);
            }
        }));
    }

    /**
     * Filters the fresh snapshot to smart-commit modules only; changes to registrations after this
     * call are not reflected.
     */
    public Collection<CommitHookModule> getSmartCommitHookModules()
    {
        return Collections2.filter(getCommitHookModules(), new Predicate<CommitHookModule>()
        {
            @Override
            public boolean apply(final CommitHookModule input)
            {
                return input.isSmartCommit();
            }
        });
    }

    /**
     * Runs in one transaction: updates the existing row only when its enabled value differs, or
     * inserts a new row keyed by module key when none exists; an unchanged row is left untouched.
     */
    public void saveCommitHookModuleConfig(final CommitHookModule commitHookModule)
    {
        ao.executeInTransaction(new TransactionCallback<Void>()
        {
            @Override
            public Void doInTransaction()
            {
                CommitHookConfig config = ao.get(CommitHookConfig.class, commitHookModule.getKey());
                if (config != null && config.isEnabled() != commitHookModule.isEnabled())
                {
                    config.setEnabled(commitHookModule.isEnabled());
                    config.save();
                }
                else if (config == null)
                {
                    ao.create(CommitHookConfig.class,
                            new DBParam("MODULE_KEY", commitHookModule.getKey()),
                            new DBParam("ENABLED", BooleanUtils.toBooleanDefaultIfNull(commitHookModule.isEnabled(), smartCommitsEnabledByDefault))
                    );
                }
                return null; //no output
            }
        });
    }

    @EventListener
    public void handleCommit(CommitEvent event)
    {
        // Only DVCS events can report that the commit already exists in another repository; other
        // commit events always count as new.
        final boolean existsInAnotherRepo = event instanceof DvcsCommitEvent
                && ((DvcsCommitEvent) event).existsInAnotherRepository();
        // The fetch runs as a privileged action under this plugin's id; the result is cast back
        // because perform returns the fetcher itself with its fields filled in.
        final CommitDetailFetcher commitDetails = (CommitDetailFetcher) impersonationService.doPrivilegedAction(PluginMetadata.PLUGIN_ID, new CommitDetailFetcher(event));
        handleCommit(commitDetails.getChangeset(), commitDetails.getRepository(), commitDetails.getAuthor(), existsInAnotherRepo);
    }

    /**
     * Runs each module in snapshot order, collects per-hook errors, and sends one notification
     * only when at least one hook reported errors. The user may be null when the author maps to no
     * account.
     */
    protected void handleCommit(final ChangesetDataFE changeset,
                                final RepositoryDataFE repository,
                                final UserData user,
                                final boolean existsInAnotherRepo)
    {
        Map<String, DefaultErrorMessages> errorsByCommitHook = Maps.newHashMap();
        // Lazily builds the template context at most once per commit, so link and date work is
        // skipped when no error message needs rendering.
        final Supplier<Map<String, Object>> context = new Supplier<Map<String, Object>>()
        {
            private Map<String, Object> value;

            @Override
            public Map<String, Object> get()
            {
                if (value == null)
                {
                    value = newRenderContext(user, changeset, repository);
                }
                return value;
            }
        };

        for (final CommitHookModule commitHookModule : getCommitHookModules())
        {
            // Disabled modules, and smart-commit modules for old or already-seen commits, are
            // skipped entirely and produce no errors.
            if (ignoreCommitHookModule(commitHookModule, changeset, existsInAnotherRepo)) continue;

            CommitHook hook = commitHookModule.getHook();
            Pattern syntaxPattern = hook.getSyntaxPattern();
            // A new error collector per hook, sharing the lazy context so that all hooks render
            // with the same values.
            DefaultErrorMessages errors = newErrorMessages(context, hook);
            try
            {
                // With a pattern, the hook runs only when the commit comment contains at least one
                // match; without a pattern, it runs for every commit with a null matcher.
                if (syntaxPattern != null)
                {
                    Matcher matcher = syntaxPattern.matcher(changeset.getComment());

                    // find() is a cheap existence check, but it leaves the matcher positioned
                    // after the first match.
                    if (matcher.find())
                    {
                        // reset the Matcher so that results start from match 0
                        matcher.reset();
                        hook.processHook(changeset, repository, user, errors, matcher);
                    }
                }
                else
                {
                    hook.processHook(changeset, repository, user, errors, null);
                }
            }
            catch (RuntimeException e)
            {
                LOG.error("Error processing commit hook " + commitHookModule.getName(), e);
                addUnexpectedError(errors, e.getMessage());
            }
            // Only hooks that actually reported something are kept, so an empty map means no
            // notification is sent.
            if (!errors.isEmpty())
            {
                errorsByCommitHook.put(commitHookModule.getKey(), errors);
            }
        }

        if (!errorsByCommitHook.isEmpty())
        {
            sendErrorNotifications(user, changeset, repository, errorsByCommitHook, context);
        }
    }

    /**
     * Returns now minus the configured number of days; Math.abs makes a negative setting behave
     * like its positive value, e.g. -7 and 7 both give seven days ago.
     */
    private Date getSmartCommitLimitDate()
    {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DATE, -1 * Math.abs(FishEyeSysProps.SMART_COMMIT_TRIGGER_LIMIT_DAYS));
        return now.getTime();
    }

    /**
     * Returns true when the module is disabled, or when it is a smart commit and the changeset is
     * older than the limit date or already exists in another repository; non-smart modules ignore
     * the last two checks.
     */
    private boolean ignoreCommitHookModule(final CommitHookModule commitHookModule,
                                           final ChangesetDataFE changeset, final boolean existsInAnotherRepo)
    {
        final boolean isSmartCommit = commitHookModule.isSmartCommit();
        final boolean moduleDisabled = !commitHookModule.isEnabled();
        final boolean ignoredOldCommit = isSmartCommit && changeset.getDate().before(getSmartCommitLimitDate());
        final boolean ignoredCommitFromAnotherRepo = isSmartCommit && existsInAnotherRepo;
        final boolean ignoreModule = moduleDisabled || ignoredOldCommit || ignoredCommitFromAnotherRepo;

        if (ignoreModule)
        {
            // The reason logged follows the order of checks, so a disabled module is reported as
            // disabled even if the commit is also too old.
            LOG.debug(
                    "Ignoring module {} for changeset {} - {}",
                    new Object[]{
                            commitHookModule.getName(),
                            changeset.getCsid(),
                            moduleDisabled ? "the module is disabled" :
                                    ignoredOldCommit ? "the commit is older than the limit set" :
                                            "the commit has already been processed in another repository"
                    }
            );
        }
        return ignoreModule;
    }

    private DefaultErrorMessages newErrorMessages(Supplier<Map<String, Object>> context, CommitHook hook)
    {
        return new DefaultErrorMessages(hook, velocityHelper, context);
    }

    /**
     * Wraps a raw exception message in the shared unexpectedError templates, under the context key
     * "error".
     */
    private static void addUnexpectedError(ErrorMessages errors, String errorMessage)
    {
        addError(errors, "unexpectedError", MapBuilder.<String, Object>builder().put("error", errorMessage).build());
    }

    /**
     * Builds the values shared by all error templates. With no mapped user, the display name,
     * avatar and link fall back to the raw author string, using a committer link instead of a user
     * link.
     */
    private Map<String, Object> newRenderContext(UserData user, ChangesetDataFE changeset, RepositoryDataFE repository)
    {
        return MapBuilder.<String, Object>builder()
                .put("user", user)
                .put("userDisplayName", user == null ? changeset.getAuthor() : user.getDisplayName())
                .put("userLink", user == null ?
                        linkService.getCommiterAbsLink(null, repository.getName(), changeset.getAuthor()) :
                        linkService.getUserAbsLink(null, user.getUserName()))
                .put("userAvatarLink", linkService.getAvatarAbsImgLink(
                        null, user == null ? changeset.getAuthor() : user.getUserName(), 48, false))
                .put("changeset", changeset)
                .put("longCsDate", new SimpleDateFormat("EEE, dd MMMM yyyy, HH:mm:ss ZZ", Locale.US).format(changeset.getDate()))
                .put("shortCsDate", new SimpleDateFormat("MMM dd yyyy HH:mm", Locale.US).format(changeset.getDate()))
                .put("changesetLink", linkService.getChangesetAbsLink(null, repository.getName(), changeset.getCsid()))
                .put("repository", repository)
                .put("repoChangelogLink", linkService.getChangelogAbsLink(null, repository.getName(), null))
                .put("branchChangelogLink", linkService.getChangelogAbsLink(null, repository.getName(), changeset.getBranch()))
                .put("staticPathLink", linkService.getStaticPathAbsLink(null))
                .put("encoder", EncodingUtils.instance())
                .put("commithooksMacrosPath", "/fecru-commithooks-templates/shared/macros.vm")
                .build();
    }

    /**
     * Renders the collected errors once as HTML and once as plain text, then notifies the mapped
     * user. Any exception is logged and swallowed, so notification trouble never propagates back
     * into commit handling.
     */
    private void sendErrorNotifications(
            UserData user,
            ChangesetDataFE changeset,
            RepositoryDataFE repository,
            Map<String, DefaultErrorMessages> errorsByHookKey,
            Supplier<Map<String, Object>> contextSupplier)
    {
        try
        {
            Map<CommitHookInvocation, List<String>> htmlErrorsByInvocation = new HashMap<CommitHookInvocation, List<String>>();
            Map<CommitHookInvocation, List<String>> plainTextErrorsByInvocation = new HashMap<CommitHookInvocation, List<String>>();
            // Both maps are filled in one pass, so each invocation has HTML and plain-text lists
            // holding the same errors in the same order.
            collateErrors(changeset, repository, errorsByHookKey, htmlErrorsByInvocation, plainTextErrorsByInvocation);

            final Map<String, String> hookHelpLinksByKey = new HashMap<String, String>();
            final Map<String, String> hookNamesByKey = new HashMap<String, String>();
            collateModuleNamesAndHelpUrls(hookHelpLinksByKey, hookNamesByKey);

            // Keys from the lazy render context are added after the plugin names and help links.
            final Map<String, Object> context = MapBuilder.builder()
                    .put("pluginNames", hookNamesByKey)
                    .put("pluginHelpLinks", hookHelpLinksByKey)
                    .putAll(contextSupplier.get())
                    .build();

            // One context map is reused for both renders; errorsByInvocation is replaced before
            // each render, so the order of these steps matters.
            context.put("errorsByInvocation", htmlErrorsByInvocation);
            final StringWriter html = new StringWriter();
            renderToWriter("/fecru-commithooks-templates/html/errors.vm", context, html);

            context.put("errorsByInvocation", plainTextErrorsByInvocation);
            final StringWriter plainText = new StringWriter();
            renderToWriter("/fecru-commithooks-templates/plaintext/errors.vm", context, plainText);

            // When the commit author maps to no user, the messages are still rendered but no
            // notification is sent, because there is no recipient.
            if (user != null)
            {
                // The group type is per repository, e.g. repository "core" gives
                // "commithooks-core"; the subject names the changeset display id.
                notificationService.notify(NotificationData.builder()
                        .setActioner(null)
                        .setRecipients(Collections.singleton(user))
                        .setGroupType(getNotificationType(repository))
                        .setSubject(getNotificationSubject(repository.getName(), changeset))
                        .setHtmlBody(html.toString())
                        .setTextBody(plainText.toString())
                        .build());
            }
        }
        catch (Exception e)
        {
            LOG.error(String.format("Error while attempting to notify errors for changeset %s in repository %s",
                    changeset.getCsid(), RepositoryUtil.formatRepository(repository.getName(), repository.getDisplayName())), e);
        }
    }

    /**
     * Covers every registered module, not only those that reported errors; help links are added
     * only for modules that have a help URL.
     */
    private void collateModuleNamesAndHelpUrls(final Map<String, String> hookHelpLinksByKey,
                                               final Map<String, String> hookNamesByKey)
    {
        for (CommitHookModule module : hooksByKey.values())
        {
            hookNamesByKey.put(module.getKey(), module.getName());
            if (module.getHelpUrl() != null)
            {
                hookHelpLinksByKey.put(module.getKey(), module.getHelpUrl());
            }
        }
    }

    /**
     * Each error is appended under a CommitHookInvocation made of the hook key and the error's
     * command, and also logged as a warning with its log message.
     */
    private void collateErrors(ChangesetDataFE changeset, RepositoryDataFE repository,
                               Map<String, DefaultErrorMessages> errorsByHookKey,
                               Map<CommitHookInvocation, List<String>> htmlErrorsByInvocation,
                               Map<CommitHookInvocation, List<String>> plainTextErrorsByInvocation)
    {
        for (Map.Entry<String, DefaultErrorMessages> entry : errorsByHookKey.entrySet())
        {
            final String hookKey = entry.getKey();
            for (DefaultErrorMessage error : entry.getValue())
            {
                final CommitHookInvocation invocation = new CommitHookInvocation(hookKey, error.getCommand());
                List<String> htmlErrors = htmlErrorsByInvocation.get(invocation);
                if (htmlErrors == null)
                {
                    htmlErrors = Lists.newLinkedList();
                    htmlErrorsByInvocation.put(invocation, htmlErrors);
                }
                List<String> plainTextErrors = plainTextErrorsByInvocation.get(invocation);
                if (plainTextErrors == null)
                {
                    plainTextErrors = Lists.newLinkedList();
                    plainTextErrorsByInvocation.put(invocation, plainTextErrors);
                }
                htmlErrors.add(error.getHtmlText());
                plainTextErrors.add(error.getPlainText());

                // log a corresponding warning
                LOG.warn(String.format("Error while processing a commit directive handled by " +
                        "plugin %s for changeset %s in repository %s:\n%s", hookKey, changeset.getCsid(),
                        repository.getName(), error.getLogMessage()));
            }
        }
    }

    /**
     * Points the thread's context class loader at this class's loader so templates resolve from
     * here, then restores the previous loader in finally, even when rendering throws.
     */
    private void renderToWriter(String templateName, Map<String, Object> context, Writer writer) throws IOException
    {
        final ClassLoader existing = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        try
        {
            velocityHelper.renderVelocityTemplate(templateName, context, writer);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existing);
        }
    }

    public static String getNotificationType(RepositoryDataFE repository)
    {
        return String.format("commithooks-%s", repository.getName());
    }

    public static String getNotificationSubject(String repositoryName, ChangesetDataFE changeset)
    {
        return String.format("[Fisheye] Error processing smart commits for changeset %s in repository %s",
                changeset.getDisplayId(), repositoryName);
    }

    /**
     * Registration puts handleCommit on the publisher's listener list; until this runs, no commit
     * events are handled.
     */
    public void afterPropertiesSet()
    {
        eventPublisher.register(this);
    }

    public void destroy()
    {
        eventPublisher.unregister(this);
    }

    /**
     * Builds both template paths from one name, e.g. "unexpectedError" gives the
     * html/unexpectedError.vm and plaintext/unexpectedError.vm paths, passing null for the other
     * two arguments.
     */
    private static void addError(ErrorMessages errors, String templateName, Map<String, Object> context)
    {
        errors.add(null, "/fecru-commithooks-templates/html/" + templateName + ".vm",
                "/fecru-commithooks-templates/plaintext/" + templateName + ".vm",
                null, context);
    }

    /**
     * Holds the event's repository, changeset and mapped author; the fields are set only by
     * perform and read back after the privileged call returns.
     */
    private class CommitDetailFetcher implements Operation<CommitDetailFetcher, RuntimeException>
    {
        private ChangesetDataFE changeset;
        private RepositoryDataFE repository;
        private UserData author;
        private final CommitEvent event;

        public CommitDetailFetcher(CommitEvent event)
        {
            this.event = event;
        }

        @Override
        public CommitDetailFetcher perform() throws RuntimeException
        {
            // The repository is looked up first because its name is needed for the changeset and
            // the user mapping.
            repository = repositoryService.getRepositoryInfo(event.getRepositoryName());
            changeset = revisionDataService.getChangeset(repository.getName(), event.getChangeSetId());

            // A missing mapping or a server error leaves the author null rather than failing; only
            // the server error is logged.
            try
            {
                author = userService.getMappedUser(repository.getName(), changeset.getAuthor());
            }
            catch (ServerException e)
            {
                author = null;
                LOG.error("Error getting user from commit author.", e);
            }
            catch (NotFoundException e)
            {
                author = null;
            }

            return this;
        }

        public ChangesetDataFE getChangeset()
        {
            return changeset;
        }

        public RepositoryDataFE getRepository()
        {
            return repository;
        }

        public UserData getAuthor()
        {
            return author;
        }
    }
}
