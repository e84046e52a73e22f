/*
 * Serves the per-project configuration page and applies its form, deciding for each repository
 * whether its hook should be on or off. A GET checks authentication, resolves the project from the
 * path, and renders the sorted repository list with the project's "all repositories" flag. A POST
 * toggles hooks, then sends one webhook for the repositories it added and one for those it
 * removed, undoing its own toggles when a send fails. Last, it puts a status message on the
 * request and calls doGet, so the page is redrawn with the new state and the message.
 */
package com.lorlerix.bitbucket.plugin;

import Manager.AuthenticationContextManager;
import Manager.PluginConfigurationManager;
import Manager.PluginConfigurationManagerSingleton;
import Manager.ProjectServiceManager;
import Manager.RepositoryHookServiceManager;
import Manager.RepositoryServiceManager;

import activeObject.RepoVulInfoService;

import com.atlassian.bitbucket.hook.repository.RepositoryHook;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import models.ExtendedProject;
import models.ExtendedRepository;
import models.MessageType;
import models.WebhookSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.JsonUtils;
import utils.StringUtils;

public class ProjectServlet extends AbstractServlet {
    private final static Logger logger = LoggerFactory.getLogger(ProjectServlet.class);
    private final static String CONFIGURATION_MESSAGE = "configurationMessage";
    private final static String REPOSITORIES = "repositories";
    private final static String PROJECT = "project";
    private final static String ALL_REPOSITORIES_INDICATOR = "allRepositoriesIndicator";

    private final PluginConfigurationManager pluginConfigurationManager;
    private final RepoVulInfoService repoVulInfoService;

    public ProjectServlet(SoyTemplateRenderer soyTemplateRenderer, RepoVulInfoService repoVulInfoService) {
        super(soyTemplateRenderer);
        this.repoVulInfoService = repoVulInfoService;
        // Taken once at construction, but doPost reads the webhook URL from it on every request,
        // so URL changes take effect without a new servlet.
        this.pluginConfigurationManager = PluginConfigurationManagerSingleton.getInstance();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean authenticatedRequest = AuthenticationContextManager.isAuthenticated();
        if (!authenticatedRequest) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        // The path is split on "/", and ProjectServiceManager resolves which part names the
        // project; a project with no integrated record yields 404.
        String[] requestPathParts = request.getPathInfo().split("/");
        ExtendedProject project = ProjectServiceManager.getProjectFromPath(requestPathParts);
        if (project.getIntegratedProject() == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        List<ExtendedRepository> repositories = RepositoryServiceManager.getAllProjectRepositories(project.getId());
        // Sorting by name keeps the page order stable no matter what order the service returns.
        repositories.sort(Comparator.comparing(ExtendedRepository::getName));
        String configurationMessage = "";
        // The message comes only from doPost, which sets 200 first and 500 on a failed send, so
        // both cases show it; on a plain GET the attribute is absent and the message stays empty.
        if ((response.getStatus() == HttpServletResponse.SC_ACCEPTED || response.getStatus() == HttpServletResponse.SC_OK || response.getStatus() == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) && (request.getAttribute(CONFIGURATION_MESSAGE) != null)) {
            configurationMessage = (String) request.getAttribute(CONFIGURATION_MESSAGE);
        }

        Boolean allRepositoriesIndicator = project.areAllRepositoriesIncluded();

        Map<String, Object> map = new HashMap<>();
        map.put(REPOSITORIES, repositories);
        map.put(PROJECT, project.getProject());
        map.put(CONFIGURATION_MESSAGE, configurationMessage);
        map.put(ALL_REPOSITORIES_INDICATOR, allRepositoriesIndicator);

        render(response, "plugin.lorlerix.projectconfigure", map);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean authenticatedRequest = AuthenticationContextManager.isAuthenticated();
        if (!authenticatedRequest) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        String webhookUrl = pluginConfigurationManager.getWebhookUrl();
        List<ExtendedRepository> addedRepos = new LinkedList<>();
        List<ExtendedRepository> removedRepos = new LinkedList<>();

        String[] requestPathParts = request.getPathInfo().split("/");
        ExtendedProject project = ProjectServiceManager.getProjectFromPath(requestPathParts);
        if (project.getIntegratedProject() == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Every repository in the project is visited, so one missing or blank checkbox is enough
        // to turn a repository's hook off.
        List<ExtendedRepository> repositories = RepositoryServiceManager.getAllProjectRepositories(project.getId());
        boolean enableAllRepositories = isEnableAllRepositories(request);
        for (ExtendedRepository extendedRepository : repositories) {
            // Each checkbox is named after the repository's extended full name plus "Indicator",
            // so the form fields must use the same naming.
            String parameterName = RepositoryServiceManager.getExtendFullRepoName(extendedRepository.getRepository(), project.getName()) + "Indicator";
            String enableHook = request.getParameter(parameterName);
            RepositoryHook repositoryHook = RepositoryHookServiceManager.getByKey(extendedRepository.getRepository());

            // Enabling is skipped when the hook is already on, so only real changes reach
            // addedRepos and the webhook.
            if ((enableAllRepositories || "true".equals(enableHook)) && (repositoryHook == null || !repositoryHook.isEnabled())) {
                addedRepos.add(extendedRepository);
                RepositoryHookServiceManager.enable(extendedRepository.getRepository());
            } else if (!enableAllRepositories && StringUtils.isBlank(enableHook) && repositoryHook != null && repositoryHook.isEnabled()) {
                removedRepos.add(extendedRepository);
                RepositoryHookServiceManager.disable(extendedRepository.getRepository());
            }
        }

        response.setStatus(HttpServletResponse.SC_OK);
        // With nothing added, sendWebhook returns true without sending, so an empty change never
        // counts as a failure.
        boolean successAdd = sendWebhook("repositories_added", addedRepos, webhookUrl);
        if (!successAdd) {
            // roll back the hooks enabled above
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            RepositoryHookServiceManager.disableHooks(addedRepos);
        }

        // The removal webhook is sent even when the add webhook failed, so each list is handled
        // and rolled back on its own.
        boolean successRemove = sendWebhook("repositories_removed", removedRepos, webhookUrl);
        if (!successRemove) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            RepositoryHookServiceManager.enableHooks(removedRepos);
        } else {
            // Stored issues are deleted only after the removal webhook succeeds, and one failure
            // is logged without stopping the others.
            for (ExtendedRepository extendedRepository : removedRepos) {
                String fullRepoName = "";
                try {
                    fullRepoName = RepositoryServiceManager.getFullRepoName(extendedRepository.getRepository());
                    repoVulInfoService.deleteIssues(fullRepoName);
                } catch (Exception ex) {
                    logger.error("failed to delete issues. fullRepoName: " + fullRepoName, ex);
                }
            }
        }
        MessageType messageType = null;

        // Any failed send gives FAILED; otherwise SCANNING wins when at least one repository was
        // added, and SAVED is used when only removals happened.
        if (successAdd && successRemove) {
            if (!addedRepos.isEmpty()) {
                messageType = MessageType.SCANNING;
            } else if (!removedRepos.isEmpty()) {
                messageType = MessageType.SAVED;
            }
        } else {
            messageType = MessageType.FAILED;
        }

        if (successAdd && successRemove) {
            // The project's include-all flag is saved only when both sends succeed, so a failed
            // save leaves the earlier setting in place.
            ProjectServiceManager.updateIncludeAllReposIndication(project.getId(), enableAllRepositories);
            if (messageType == null) {
                // A save that changed nothing still reports SAVED.
                messageType = MessageType.SAVED;
            }
        }

        if (messageType != null) {
            request.setAttribute(CONFIGURATION_MESSAGE, messageType.getMessage());
        }

        // Redrawing through doGet with status 200 or 500 is what lets the message set above reach
        // the template.
        this.doGet(request, response);
    }

    /**
     * Sends an installation_repositories webhook for the changed repositories.
     *
     * @param propertyName   - added/removed property name
     * @param changedRepos   - the list of changed repositories. if it is empty we don't send the webhook and return success. otherwise, the result is the result of the send.
     * @param webhookAddress - the webhook url
     * @return whether the webhook was sent successfully or there was nothing to send
     */
    private boolean sendWebhook(String propertyName, List<ExtendedRepository> changedRepos, String webhookAddress) {
        // Starts true so that an empty list counts as success and no request is made.
        boolean success = true;
        if (!changedRepos.isEmpty()) {
            JsonObject jsonObject = JsonUtils.getAddedOrRemovedRepositoriesToJson(propertyName, changedRepos, AuthenticationContextManager.getCurrentUser(), true);
            WebhookSender webhookSender = new WebhookSender(webhookAddress);
            if (!webhookSender.sendWebhookUpdate(jsonObject.toString(), "installation_repositories")) {
                success = false;
            }
        }
        return success;
    }

    /**
     * True only when the "repositories" parameter is present and every value is exactly "true";
     * for example ["true","false"] or a missing parameter both give false.
     */
    private boolean isEnableAllRepositories(HttpServletRequest request) {
        boolean result = true;
        String[] values = request.getParameterValues("repositories");
        if (values != null) {
            for (String value : values) {
                if (!"true".equals(value)) {
                    result = false;
                    break;
                }
            }
        } else {
            result = false;
        }
        return result;
    }
}
