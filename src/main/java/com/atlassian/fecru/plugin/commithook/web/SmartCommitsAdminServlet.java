/*
 * Serves an admin page that turns smart commit hook modules on or off. A GET renders the
 * configuration page with no message. A POST first disables every module, then enables those whose
 * keys were submitted as "smartCommitEnabled", saves each module's config, and renders the same
 * page with a success or error message. Each render loads the modules and the DVCS flag fresh from
 * the manager and merges them with shared helpers into a Velocity context for config.vm.
 */
package com.atlassian.fecru.plugin.commithook.web;

import com.atlassian.fecru.plugin.commithook.PluginMetadata;
import com.atlassian.fecru.plugin.commithook.internal.CommitHookManager;
import com.atlassian.fecru.plugin.commithook.internal.CommitHookModule;
import com.atlassian.fecru.plugin.commithook.util.EncodingUtils;
import com.atlassian.fecru.plugin.commithook.util.MapBuilder;
import com.atlassian.fisheye.plugin.web.RequiresXsrfCheck;
import com.atlassian.fisheye.plugin.web.helpers.VelocityHelper;
import com.atlassian.fisheye.spi.services.MailService;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SmartCommitsAdminServlet extends HttpServlet
{
    private final CommitHookManager commitHookManager;
    private final MailService mailService;
    private final VelocityHelper velocityHelper;

    public SmartCommitsAdminServlet(CommitHookManager commitHookManager,
                                    MailService mailService,
                                    VelocityHelper velocityHelper)
    {
        this.commitHookManager = commitHookManager;
        this.mailService = mailService;
        this.velocityHelper = velocityHelper;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // A null attribute map means no message or messageType is added to the page context.
        renderConfigPage(req, resp, null);
    }

    @Override
    @RequiresXsrfCheck
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        String message = "Saved configuration";
        String messageType = "success";

        try {
            // The same Iterable is walked three times below, so it must be re-iterable and return
            // the same module objects each time for the enable flags to reach the save loop.
            Iterable<CommitHookModule> commitHookModules = commitHookManager.getSmartCommitHookModules();

            // Disable all of the hooks so we don't have to walk the submitted data
            for(CommitHookModule commitHookModule : commitHookModules)
            {
                commitHookModule.setEnabled(false);
            }

            // Enable the selected hooks
            String[] enabledModules = req.getParameterValues("smartCommitEnabled");
            // getParameterValues returns null when no checkbox was ticked, which leaves every
            // module disabled. For example, with modules a and b and the single value "a", a ends
            // enabled and b disabled.
            if(enabledModules != null)
            {
                for(String moduleId : enabledModules)
                {
                    // Each submitted id is compared with every module key. Ids that match no
                    // module are ignored, and a repeated id just enables the same module again.
                    for(CommitHookModule commitHookModule : commitHookModules) {
                        if(commitHookModule.getKey().equals(moduleId))
                        {
                            commitHookModule.setEnabled(true);
                        }
                    }
                }
            }

            // Saving starts only after all flags are set. If one save throws, the remaining
            // modules are not saved, but modules already saved keep their new state.
            for(CommitHookModule commitHookModule : commitHookModules)
            {
                commitHookManager.saveCommitHookModuleConfig(commitHookModule);
            }


        } catch (Exception e) {
            String error = e.getMessage();
            if(error == null) {
                // Falls back to toString when the exception has no message, so the page shows at
                // least the exception class name, for example "An error occurred:
                // java.lang.NullPointerException".
                error = e.toString();
            }
            message = String.format("An error occurred: %s", error);
            messageType = "error";
        }

        Map<String, Object> contextAttrs = MapBuilder.<String, Object>builder()
                .put("message", message)
                .put("messageType", messageType)
                .build();

        // The response is rendered directly instead of redirecting, and the page shows the modules
        // as reloaded from the manager.
        renderConfigPage(req, resp, contextAttrs);
    }

    private void renderConfigPage(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> contextAttrs) throws IOException
    {
        Boolean hasDVCSRepo = commitHookManager.hasDvcsRepositories();
        Iterable<CommitHookModule> commitHookModules = commitHookManager.getSmartCommitHookModules();

        MapBuilder<String, Object> mapBuilder = createContextBuilder(req)
                .put("hasDVCSRepo", hasDVCSRepo)
                .put("commitHookModules", commitHookModules);

        if (contextAttrs != null)
        {
            mapBuilder.putAll(contextAttrs);
        }

        Map<String, Object> context = mapBuilder.build();
        renderToHTMLResponse(context, resp);
    }

    public MapBuilder<String, Object> createContextBuilder(final HttpServletRequest req) {
        req.setAttribute("admin.legacy", true);

        // mailServerDisabled is the inverse of mailService.isConfigured().
        return MapBuilder.<String,Object>builder()
                .put("encoder", EncodingUtils.instance())
                .put("pluginMetadata", PluginMetadata.instance())
                .put("commithooksMacrosPath", "/fecru-commithooks-templates/shared/macros.vm")
                .put("mailServerDisabled", !mailService.isConfigured())
                .put("request", req);
    }

    protected void renderToHTMLResponse(Map<String, Object> context, HttpServletResponse resp) throws IOException
    {
        // The charset has to be set before getWriter is called, or the writer will not encode the
        // template output as UTF-8.
        resp.setContentType("text/html;charset=UTF-8");
        velocityHelper.renderVelocityTemplate("/fecru-commithooks-templates/web/config.vm", context, resp.getWriter());

    }
}
