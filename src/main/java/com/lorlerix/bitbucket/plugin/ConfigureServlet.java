/*
 * Runs the configuration page, covering activation of a key and the choice of which projects are
 * integrated. GET gathers projects, the stored key, the all-projects flag and the progress state,
 * then renders the template. POST handles either activation or project selection and then calls
 * doGet, passing results through request attributes and the response status. Activation parses the
 * key, fetches remote configuration, decrypts it and health-checks the webhook URL before storing
 * anything. Project selection adds projects, then, for each project being removed, sends a
 * webhook, disables hooks and deletes issues; progress lives in static fields that the next GET
 * reports and resets.
 */
package com.lorlerix.bitbucket.plugin;

import LicenseKey.LicenseKeyUtils;
import LicenseKey.LicenseParameters;
import LicenseKey.LicenseResultType;

import Manager.AuthenticationContextManager;
import Manager.PluginConfigurationManager;
import Manager.PluginConfigurationManagerSingleton;
import Manager.ProjectServiceManager;
import Manager.RepositoryHookServiceManager;
import Manager.RepositoryServiceManager;

import activeObject.IntegratedProject;
import activeObject.RepoVulInfoService;

import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import httpUtils.HttpClient;
import httpUtils.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import models.ActivationType;
import models.AgentConfigurationResponse;
import models.ExtendedProject;
import models.ExtendedRepository;
import models.MessageType;
import models.WebhookSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.AesCrypto;
import utils.JsonUtils;
import utils.StringUtils;

public class ConfigureServlet extends AbstractServlet {
    private static final Logger logger = LoggerFactory.getLogger(ConfigureServlet.class);
    private static final String CONFIGURATION_MESSAGE = "configurationMessage";
    private static final String PROJECTS = "projects";
    private static final String ACTIVATION_KEY = "activationKey";
    private static final String HEALTHCHECK_PREFIX_URL = "/healthcheck";
    /**
     * Compared with equals against the HTTP client's response code, so that code must equal the
     * text "200".
     */
    private static final String OK_RESPONSE_CODE = "200";
    private static final String ACTIVATION_MESSAGE = "activationMessage";
    private static final String ALL_PROJECTS_INDICATOR = "allProjectsIndicator";
    private static final String DISABLE_SAVE_BUTTON = "disableSaveButton";

    /**
     * Static, so one state is shared by every instance and request: set to IN_PROGRESS under the
     * class lock, set to DONE or FAILED by the save, and reset to NONE by the first GET that
     * reports a result.
     */
    private static ConfigurationProgress configurationProgress = ConfigurationProgress.NONE;
    /**
     * Text appended to the next configuration message; rebuilt by the add and remove counters and
     * cleared once a result is reported.
     */
    private static String configurationProgressMessage = "";

    private final PluginConfigurationManager pluginConfigurationManager;
    private final RepoVulInfoService repoVulInfoService;
    private List<ExtendedProject> allProjects = new LinkedList<>();

    public ConfigureServlet(SoyTemplateRenderer soyTemplateRenderer, RepoVulInfoService repoVulInfoService) {
        super(soyTemplateRenderer);
        this.repoVulInfoService = repoVulInfoService;
        this.pluginConfigurationManager = PluginConfigurationManagerSingleton.getInstance();
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        boolean authenticatedRequest = AuthenticationContextManager.isAuthenticated();
        if (authenticatedRequest) {
            List<ExtendedProject> projects = ProjectServiceManager.getAllProjects();
            allProjects = projects;

            String activationKey = this.pluginConfigurationManager.getActivationKey();
            if (activationKey == null) {
                activationKey = "";
            }

            String activationKeyMessage = "";
            String configurationMessage = "";
            // Activation shows as valid when the POST set 202, or on 200 or 500 when a key is
            // already stored. After a successful activation doPost sets 202, so the page shows
            // VALID; after a failed one the status is 403, this branch is skipped and the
            // ACTIVATION_MESSAGE attribute supplies the text.
            if (response.getStatus() == HttpServletResponse.SC_ACCEPTED || ((response.getStatus() == HttpServletResponse.SC_OK || response.getStatus() == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) && StringUtils.isNotBlank(activationKey))) {
                activationKeyMessage = ActivationType.VALID.getMessage();
                if (request.getAttribute(CONFIGURATION_MESSAGE) != null) {
                    configurationMessage = (String)request.getAttribute(CONFIGURATION_MESSAGE);
                }
            }

            boolean disableSaveButton = false;
            // A running migration wins over the progress states and disables saving; the progress
            // state is left alone, so a pending DONE or FAILED is reported on a later GET.
            if (ProjectServiceManager.isMigrationRunning()) {
                configurationMessage = MessageType.MIGRATION_IN_PROGRESS.getMessage();
                String migrationStatus = ProjectServiceManager.getMigrationStatusMessage();
                if (StringUtils.isNotBlank(migrationStatus)) {
                    configurationMessage += " \n" + migrationStatus;
                }
                disableSaveButton = true;
            } else if (configurationProgress == ConfigurationProgress.IN_PROGRESS) {
                configurationMessage = MessageType.CONFIGURATION_IN_PROGRESS.getMessage();
                if (StringUtils.isNotBlank(configurationProgressMessage)) {
                    configurationMessage += " \n" + configurationProgressMessage;
                }
                disableSaveButton = true;
            } else if (configurationProgress == ConfigurationProgress.DONE) {
                configurationMessage = MessageType.SAVED.getMessage();
                configurationProgress = ConfigurationProgress.NONE;
                if (StringUtils.isNotBlank(configurationProgressMessage)) {
                    configurationMessage += " \n" + configurationProgressMessage;
                    configurationProgressMessage = "";
                }
            } else if (configurationProgress == ConfigurationProgress.FAILED) {
                configurationMessage = MessageType.FAILED.getMessage();
                configurationProgress = ConfigurationProgress.NONE;
                if (StringUtils.isNotBlank(configurationProgressMessage)) {
                    configurationMessage += " \n" + configurationProgressMessage;
                    configurationProgressMessage = "";
                }
            }

            // An unset (null) all-projects flag is shown as false.
            Boolean allProjectsIndicator = false;
            if (this.pluginConfigurationManager.isAllProjects() != null) {
                allProjectsIndicator = this.pluginConfigurationManager.isAllProjects();
            }

            // An attribute set by a POST handler overrides the message computed above, for example
            // the failure text from activation.
            if (request.getAttribute(ACTIVATION_MESSAGE) != null) {
                activationKeyMessage = (String) request.getAttribute(ACTIVATION_MESSAGE);
            }
            Map<String, Object> map = new HashMap<>();
            map.put(PROJECTS, projects);
            map.put(CONFIGURATION_MESSAGE, configurationMessage);
            map.put(ACTIVATION_KEY, activationKey);
            map.put(ACTIVATION_MESSAGE, activationKeyMessage);
            map.put(ALL_PROJECTS_INDICATOR, allProjectsIndicator);
            map.put(DISABLE_SAVE_BUTTON, disableSaveButton);
            render(response, "plugin.lorlerix.configure", map);
        } else {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        boolean authenticatedRequest = AuthenticationContextManager.isAuthenticated();
        if (authenticatedRequest) {
            // Only the exact value "true" selects activation; any other value, or none, means
            // project selection.
            String handleActivation = request.getParameter("checkActivateKey");
            if ("true".equals(handleActivation)) {
                String activationKey = request.getParameter("activationKeyTextarea");
                handleActivationEvent(activationKey, response, request);
            } else {
                handleProjectSelectionEvent(request, response);
            }
            // Rendering in the same request lets doGet see the attributes and status set by the
            // handlers above.
            doGet(request, response);
        } else {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    public static ConfigurationProgress getConfigurationProgress() {
        return configurationProgress;
    }

    private void handleProjectSelectionEvent(HttpServletRequest request, HttpServletResponse response) {

        // Forces the page to show the activation message as VALID after a project selection,
        // whatever the response status.
        request.setAttribute(ACTIVATION_MESSAGE, ActivationType.VALID.getMessage());

        // Check and set happen under the class lock, so two concurrent saves cannot both start;
        // the later one returns without changes, and its page shows the in-progress or migration
        // message.
        synchronized (ConfigureServlet.class) {
            if (configurationProgress == ConfigurationProgress.IN_PROGRESS || ProjectServiceManager.isMigrationRunning()) {
                return;
            } else {
                configurationProgress = ConfigurationProgress.IN_PROGRESS;
            }
        }

        String webhookUrl = this.pluginConfigurationManager.getWebhookUrl();

        List<ExtendedProject> projectsToRemove = new ArrayList<>();
        List<ExtendedProject> projectsToAdd = new ArrayList<>();

        boolean enableAllProjects = isEnableAllProjects(request);

        for (ExtendedProject extendedProject : ProjectServiceManager.getAllProjects()) {
            // Each project's form parameter is its name followed by "Indicator", e.g. project
            // "Core" is read from "CoreIndicator".
            String parameterName = extendedProject.getName() + "Indicator";
            String enableProjectIntegration = request.getParameter(parameterName);
            IntegratedProject integratedProject = extendedProject.getIntegratedProject();

            // project for removal will contain integration property and indication will be false
            // project for adding will not contain integration property and indication will be true
            if ((enableAllProjects || "true".equals(enableProjectIntegration)) && (integratedProject == null)) {
                projectsToAdd.add(extendedProject);
            } else if (!enableAllProjects && StringUtils.isBlank(enableProjectIntegration) && integratedProject != null) {
                // With all-projects off, an integrated project is removed only when its parameter
                // is missing or blank; a value such as "false" neither adds nor removes it.
                projectsToRemove.add(extendedProject);
            }
        }

        // Set before saving, so doGet takes its 200 branch and shows the activation as valid when
        // a key is stored.
        response.setStatus(HttpServletResponse.SC_OK);

        // The save runs in the request thread, so the page rendered afterwards already sees DONE
        // or FAILED.
        saveProjectConfiguration(projectsToAdd, projectsToRemove, webhookUrl, enableAllProjects);
    }

    private void saveProjectConfiguration(List<ExtendedProject> projectsToAdd, List<ExtendedProject> projectsToRemove, String webhookUrl, boolean enableAllProjects) {
        try {
            // Clears the previous run's text so this run's counters are not prefixed by stale
            // messages.
            configurationProgressMessage = "";
            saveProjectConfigurationInternal(projectsToAdd, projectsToRemove, webhookUrl, enableAllProjects);
        } catch (Exception ex) {
            logger.error("Configuration change failed.", ex);
            configurationProgress = ConfigurationProgress.FAILED;
        }
    }

    private void saveProjectConfigurationInternal(List<ExtendedProject> projectsToAdd, List<ExtendedProject> projectsToRemove, String webhookUrl, boolean enableAllProjects) {
        try {
            // Removals are only attempted when every add succeeded; a failed add leaves all
            // removals for a later save.
            boolean success = addProjects(projectsToAdd);
            if (success) {
                success = removeProjects(projectsToRemove, webhookUrl);
            }

            if (success) {
                // The flag is stored only on full success. On failure it is set to false when the
                // request turned it off; when the request turned it on, the stored value stays as
                // it was.
                this.pluginConfigurationManager.setAllProjects(enableAllProjects);
                configurationProgress = ConfigurationProgress.DONE;
            } else {
                if (!enableAllProjects) { // in case "save" failed, do not save "saveAllProjects" to be true
                    this.pluginConfigurationManager.setAllProjects(false);
                }
                configurationProgress = ConfigurationProgress.FAILED;
            }
        } catch (Exception ex) {
            logger.error("Configuration change failed.", ex);
            configurationProgress = ConfigurationProgress.FAILED;
        }
    }

    private boolean removeProjects(List<ExtendedProject> projectsToRemove, String webhookUrl) {

        int removedProjectsCounter = 0;
        int errorCounter = 0;
        // Keeps the text written by addProjects, so the final message reads e.g. "2 projects added
        // to integration.\n1 projects removed from integration."
        String initialMessage = configurationProgressMessage;
        if (StringUtils.isNotBlank(initialMessage)) {
            initialMessage += "\n";
        }
        for (ExtendedProject projectToRemove : projectsToRemove) {
            try {
                int projectId = projectToRemove.getId();
                List<ExtendedRepository> removedRepos = RepositoryServiceManager.getAllProjectRepositories(projectId);
                // Only checked repositories are reported in the webhook and cleaned up.
                removedRepos = removedRepos.stream().filter(repo -> repo.isChecked()).collect(Collectors.toList());
                // send webhook
                boolean successRemove = sendWebhook("repositories_removed", removedRepos, webhookUrl);
                // An unresponsive webhook stops the whole loop at once with false, before any
                // local change to this project, leaving it and the remaining projects integrated.
                if (!successRemove) {
                    configurationProgressMessage = initialMessage + "Webhook URL (from activation key) was unresponsive.";
                    return false;
                }

                // The include-all-repos indication is cleared before the repositories are cleaned
                // up.
                if (projectToRemove.getIntegratedProject().getAllRepositoriesIncluded()) {
                    ProjectServiceManager.updateIncludeAllReposIndication(projectId, false);
                }
                boolean removedAll = removeAllReposFromProject(removedRepos);
                // The integration record is deleted only if every hook was disabled; otherwise the
                // project stays integrated but is still counted as removed.
                if (removedAll) {
                    ProjectServiceManager.removeIntegratedProject(projectId);
                }
                removedProjectsCounter++;
            } catch (Exception ex) {
                // Other failures are counted and the loop moves on to the next project, unlike a
                // webhook failure.
                errorCounter++;
                logger.error("Failed to remove project from integration. Project key: " + projectToRemove.getKey(), ex);
            }
            // Rewritten after every project, so it shows progress so far, e.g. 2 successes and 1
            // failure give "2 projects removed from integration. Removal of 1 projects has
            // failed."
            configurationProgressMessage = initialMessage + removedProjectsCounter + " projects removed from integration." + (errorCounter == 0 ? "" : " Removal of " + errorCounter + " projects has failed.");
        }
        return errorCounter == 0;
    }

    private boolean removeAllReposFromProject(List<ExtendedRepository> removedRepos) {
        // A hook that fails to disable makes the result false and skips issue deletion for that
        // repository; a failed issue deletion is only logged and does not change the result.
        boolean removedAll = true;
        for (ExtendedRepository extendedRepository : removedRepos) {
            // Starts empty so the log line still has a value when getFullRepoName throws.
            String fullRepoName = "";
            try {
                fullRepoName = RepositoryServiceManager.getFullRepoName(extendedRepository.getRepository());
                RepositoryHookServiceManager.disable(extendedRepository.getRepository());
            } catch (Exception ex) {
                logger.error("failed to remove repository hook. fullRepoName: " + fullRepoName, ex);
                removedAll = false;
                continue;
            }

            try {
                this.repoVulInfoService.deleteIssues(fullRepoName);
            } catch (Exception ex) {
                logger.error("failed to delete issues. fullRepoName: " + fullRepoName, ex);
            }
        }
        return removedAll;
    }

    private boolean addProjects(List<ExtendedProject> projectsToAdd) {
        int addedProjectsCounter = 0;
        int errorCounter = 0;
        for (ExtendedProject projectToAdd : projectsToAdd) {
            try {
                // Each failure is counted rather than thrown, so the remaining projects are still
                // tried.
                ProjectServiceManager.addIntegratedProject(projectToAdd.getId(), false);
                addedProjectsCounter++;

            } catch (Exception ex) {
                logger.error("Failed to add project to the integration. Project key: " + projectToAdd.getKey(), ex);
                errorCounter++;
            }
            // Overwritten after every project, e.g. 2 successes and 1 failure give "2 projects
            // added to integration. 1 projects could not be added."; with an empty list the
            // message stays empty.
            configurationProgressMessage = addedProjectsCounter + " projects added to integration." + (errorCounter == 0 ? "" : " " + errorCounter + " projects could not be added.");
        }
        return errorCounter == 0;
    }

    private boolean sendWebhook(final String propertyName, final List<ExtendedRepository> changedRepos, final String webhookUrl) {

        boolean success = true;
        // An empty list sends nothing and counts as success, so a project with no checked
        // repositories is removed without a network call.
        if (!changedRepos.isEmpty()) {
            JsonObject jsonObject = JsonUtils.getAddedOrRemovedRepositoriesToJson(
                    propertyName,
                    changedRepos,
                    AuthenticationContextManager.getCurrentUser(),
                    true
            );


            WebhookSender webhookSender = new WebhookSender(webhookUrl);
            // The payload names the event, the repositories and the current user; a false return
            // from the sender counts as failure.
            if (!webhookSender.sendWebhookUpdate(jsonObject.toString(), "installation_repositories")) {
                success = false;
            }

        }

        return success;
    }

    /**
     * Returns true only when the "projects" parameter is present and every value equals "true":
     * ["true","true"] gives true, ["true","false"] gives false, and a missing parameter gives
     * false.
     */
    private boolean isEnableAllProjects(HttpServletRequest request) {
        boolean result = true;
        final String[] values = request.getParameterValues(PROJECTS);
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


    /**
     * Each stage runs only when the one before it succeeded; any stopping point leaves
     * activationFailed true with the last assigned type, and only full success stores the new
     * settings.
     */
    private void handleActivationEvent(String activationKey, HttpServletResponse response, HttpServletRequest request) {

        ActivationType activationType = ActivationType.INVALID;
        boolean activationFailed = true;
        String webhookUrl = null;
        String personalAccessToken = null;
        LicenseParameters licenseParameters = null;
        if (StringUtils.isNotBlank(activationKey)) {
            try {
                // A blank key, a null result or a non-success parse status leaves the type
                // INVALID.
                licenseParameters = LicenseKeyUtils.parserLicenseKey(activationKey);
                if (licenseParameters != null && licenseParameters.getStatus() == LicenseResultType.SUCCESS) {
                    HttpResponse getAgentConfigResponse = sendGetAgentConfigurationRequest(licenseParameters);
                    // A null response (an I/O failure) or a code other than 200 gives
                    // CONNECTION_FAILED_APP.
                    if (getAgentConfigResponse != null && getAgentConfigResponse.getResponseCode().equals(OK_RESPONSE_CODE)) {
                        Gson gson = new Gson();
                        AgentConfigurationResponse agentConfiguration = gson.fromJson(getAgentConfigResponse.getResponseBody(), AgentConfigurationResponse.class);
                        // A reply without configuration, or with a blank webhookUrl, leaves the
                        // type INVALID even though the request succeeded.
                        if (agentConfiguration != null && agentConfiguration.getConfiguration() != null) {
                            Map<String, String> configuration = decryptConfiguration(agentConfiguration.getConfiguration(), licenseParameters.getSecretKey());

                            webhookUrl = configuration.get("webhookUrl");
                            personalAccessToken = configuration.get("accessToken");
                            if (StringUtils.isNotBlank(webhookUrl)) {
                                if (checkIfWebhookInterceptorConnected(webhookUrl)) {
                                    activationFailed = false;
                                } else {
                                    activationType = ActivationType.CONNECTION_FAILED_INTERCEPTOR;
                                }
                            }
                        }

                    } else {
                        activationType = ActivationType.CONNECTION_FAILED_APP;
                    }
                }
            } catch (Exception e) {
                logger.error("failed to handle activation event.", e);
            }
        }

        if (activationFailed) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            request.setAttribute(ACTIVATION_MESSAGE, activationType.getMessage());
        } else {
            response.setStatus(HttpServletResponse.SC_ACCEPTED);
            // Settings are written only after full success, so a failed activation keeps the
            // previous key, token and URL.
            this.pluginConfigurationManager.setActivationKey(activationKey);
            // licenseParameters is non-null here, because activationFailed only becomes false
            // after a successful parse.
            this.pluginConfigurationManager.setLorlerixOrgToken(licenseParameters.getOrgToken());
            this.pluginConfigurationManager.setWebhookUrl(webhookUrl);
            this.pluginConfigurationManager.setPersonalAccessToken(personalAccessToken);
        }
    }

    /**
     * Changes the given map in place and returns it: values starting with "encrypt:" lose that
     * text and are decrypted with the license's secret key, while other values stay as they are. A
     * null value throws on startsWith, and the caller catches the exception.
     */
    private Map<String, String> decryptConfiguration(Map<String, String> mapConfig, String secretKey) throws Exception {
        for (String key : mapConfig.keySet()) {
            String paramValue = mapConfig.get(key);
            if (paramValue.startsWith("encrypt:")) {
                paramValue = paramValue.replace("encrypt:", "");
                paramValue = AesCrypto.decrypt(paramValue, secretKey);
                mapConfig.put(key, paramValue);
            }
        }
        return mapConfig;
    }

    private HttpResponse sendGetAgentConfigurationRequest(LicenseParameters licenseParameters) {
        HttpClient httpClient = new HttpClient();
        Map<String, String> headers = new HashMap<>();
        JsonObject requestJson = new JsonObject();
        requestJson.addProperty("requestType", "getAgentConfiguration");
        requestJson.addProperty("orgToken", licenseParameters.getOrgToken());
        requestJson.addProperty("confVer", licenseParameters.getConfVer());
        requestJson.addProperty("secretKey", licenseParameters.getSecretKey());
        requestJson.addProperty("userKey", licenseParameters.getUserKey());
        requestJson.addProperty("agentType", "bolt-4-op-bitbucket-scanner");
        requestJson.addProperty("agentVersion", "18.12.1");

        headers.put("content-type", "application/json");

        String urlToSend = "";
        HttpResponse result;
        try {
            // The endpoint comes from the key's environment identifier: backslashes become slashes
            // and the last path segment is replaced, e.g. "a/b/agent" becomes "a/b/internal". With
            // no slash, substring throws an exception that this catch does not handle, so it
            // reaches the caller's catch.
            urlToSend = licenseParameters.getWsEnvIdentifier().replace("\\", "/");
            urlToSend = urlToSend.substring(0, urlToSend.lastIndexOf("/")) + "/internal";
            result = httpClient.sendPostRequest(urlToSend, headers, -1, -1, false, requestJson.toString());
        } catch (IOException e) {
            logger.error("Failed to get agent configuration from WS. URL: " + urlToSend, e);
            // Null tells the caller that the request failed, which it reports as
            // CONNECTION_FAILED_APP.
            result = null;
        }

        return result;
    }

    private boolean checkIfWebhookInterceptorConnected(String webhookUrl) {
        // Checks the webhook URL with "/healthcheck" appended, e.g. "x/hook" gives
        // "x/hook/healthcheck". An I/O error or any code other than 200 means not connected.
        String healthCheckUrl = webhookUrl + HEALTHCHECK_PREFIX_URL;
        boolean interceptorConnected = false;
        HttpClient httpClient = new HttpClient();
        Map<String, String> headers = new HashMap<>();
        HttpResponse httpResponse;
        try {
            httpResponse = httpClient.sendGetRequest(healthCheckUrl, null, headers, -1, -1, false);
        } catch (IOException e) {
            logger.error("Controller health check failed. URL: " + healthCheckUrl, e);
            httpResponse = null;
        }

        if (httpResponse != null) {
            if (httpResponse.getResponseCode().equals(OK_RESPONSE_CODE)) {
                interceptorConnected = true;
            } else {
                logger.error("Controller health check failed. URL: " + healthCheckUrl + ", responseCode: " + httpResponse.getResponseCode());
            }
        }
        return interceptorConnected;
    }
}
