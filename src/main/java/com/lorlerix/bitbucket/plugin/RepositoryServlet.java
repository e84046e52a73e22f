/*
 * Serves one servlet path for per-repository vulnerability issues. GET renders an HTML issue page
 * for the repository named in the path. POST picks an action that creates, lists, fetches, updates
 * or deletes stored issues, or lists integrated projects and repositories. Both methods first
 * require an authenticated user context and otherwise answer 401 with no body. POST reads the
 * whole body once, and getRequestType takes the action from the body's JSON requestType field, or
 * from a path segment when the body is blank. Issue records go through the injected
 * RepoVulInfoService, and creating an issue or enabling its remediation also posts an
 * issue:created payload to the webhook URL from the shared plugin configuration.
 */
package com.lorlerix.bitbucket.plugin;

import Manager.AuthenticationContextManager;
import Manager.BranchServiceManager;
import Manager.PluginConfigurationManager;
import Manager.PluginConfigurationManagerSingleton;
import Manager.ProjectServiceManager;
import Manager.RepositoryHookServiceManager;
import Manager.RepositoryServiceManager;

import activeObject.RepoVulInfo;
import activeObject.RepoVulInfoService;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import models.ExtendedProject;
import models.ExtendedRepository;
import models.RepoVulnerabilityObject;
import models.SeverityType;
import models.WebhookSender;

import org.json.JSONObject;

import utils.ConvertUtils;
import utils.StringUtils;

/**
 * Responsible for creating vulnerability issues in the Bitbucket repository's Security page tab.
 */
public class RepositoryServlet extends AbstractServlet {

    /**
     * Used both as the webhook event name and as the payload's eventKey, so an issue updated for
     * remediation is also announced as issue:created.
     */
    private static final String REPO_ISSUE_WEBHOOK = "issue:created";
    private static final String EVENT_KEY = "eventKey";
    private static final String ACTOR = "actor";
    private static final String REPOSITORY = "repository";
    private static final String ISSUE = "issue";
    /**
     * JSON field that getRequestType reads from a non-blank POST body to choose the action.
     */
    public static final String REQUEST_TYPE = "requestType";

    private final RepoVulInfoService repoVulInfoService;
    private final PluginConfigurationManager pluginConfigurationManager;

    public RepositoryServlet(SoyTemplateRenderer soyTemplateRenderer,
                             RepoVulInfoService repoVulInfoService) {
        super(soyTemplateRenderer);
        this.repoVulInfoService = repoVulInfoService;
        // Configuration comes from the process-wide singleton, and the webhook URL is read from it
        // at each send rather than kept here.
        this.pluginConfigurationManager = PluginConfigurationManagerSingleton.getInstance();
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean authenticatedRequest = AuthenticationContextManager.isAuthenticated();
        if (authenticatedRequest) {
            // A null result means the path names no known repository, so the page is not rendered
            // and the answer is 404.
            Repository repository = RepositoryServiceManager.getRepoFromPath(request.getPathInfo());
            if (repository == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            renderIssuesPage(response, repository);
        } else {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }


    /**
     * This method is responsible to handle all the POST requests on the path: :host/lorlerix/repository
     * This is how the Bolt communicate with this plugin by HTTP Requests.
     * Each such request will include a JSON object which describe the 'requestType' which describes
     * which of the actions that the plugin will perform.
     */
    @SuppressWarnings("unchecked")
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean authenticatedRequest = AuthenticationContextManager.isAuthenticated();
        if (authenticatedRequest) {
            // Path info starts with a slash, so element 0 is empty. For a path of the form
            // /A/B/action the action sits at index 3, which getRequestType relies on when the body
            // is blank.
            String[] requestPathParts = request.getPathInfo().split("/");
            Repository repository = RepositoryServiceManager.getRepoFromPath(requestPathParts);
            // The repository and its full name are resolved before dispatch, even for actions such
            // as getProjects that never use them.
            String fullRepoName = RepositoryServiceManager.getFullRepoName(repository);

            // we have generic servlet for the repositories so we need identify the correct service by using the url and content type.
            // if there is no request body then uri will define the service for example:
            // localhost:7990/plugins/servlet/lorlerix/repository/REPO_NAME/getIssues ->will get issues on repo REPO_NAME
            String requestBody = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
            // The body string read just above is both parsed here and handed to the handlers,
            // because the request reader can be consumed only once.
            String requestType = getRequestType(requestBody, requestPathParts);
            if ("createIssue".equals(requestType)) {
                handleCreateIssue(response, repository, fullRepoName, requestBody);
            } else if ("getIssues".equals(requestType)) {
                handleGetIssues(response, fullRepoName, repository);
            } else if ("getIssuesById".equals(requestType)) {
                handleGetIssueByRepoNameAndId(response, fullRepoName, requestBody);
            } else if ("deleteIssues".equals(requestType)) {
                handleDeleteIssues(response, fullRepoName);
            } else if ("updateIssueToEnableRemediate".equals(requestType)) {
                // The last path segment is the issue ID. The redirect target is the request URI
                // cut at the first /updateIssueToEnableRemediate, so for example
                // …/repository/A/B/updateIssueToEnableRemediate/42 goes back to …/repository/A/B.
                handleUpdateIssueToEnableRemediate(repository, response,
                        requestPathParts[requestPathParts.length - 1],
                        request.getRequestURI().split("/updateIssueToEnableRemediate")[0]);

            } else if ("deleteSelectedIssues".equals(requestType)) {
                // Uses the same last-segment ID and the same cut-the-URI redirect as the
                // remediation update, cut at /deleteSelectedIssues.
                handleDeleteSelectedIssues(repository, response,
                        requestPathParts[requestPathParts.length - 1],
                        request.getRequestURI().split("/deleteSelectedIssues")[0]);

            } else if ("getRepositories".equals(requestType)) {
                handleGetRepositories(response);
            } else if ("getProjects".equals(requestType)) {
                handleGetProjects(response);
            } else if ("getProjectRepositories".equals(requestType)) {
                handleGetProjectRepositories(response, requestBody);
            } else {
                // An empty or unrecognised request type, including the empty string that
                // getRequestType returns when nothing matched, ends here with 400.
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
        } else {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    private void handleGetRepositories(HttpServletResponse response) throws IOException {
        List<ExtendedRepository> extendedRepositories = RepositoryServiceManager.getIntegratedRepositories();
        // The ExtendedRepository wrappers are unwrapped so that Gson serialises the plain
        // Repository objects.
        List<Repository> repositories = extendedRepositories.stream().map(ExtendedRepository::getRepository).collect(Collectors.toList());
        String jsonToSend = new Gson().toJson(repositories);
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(jsonToSend);
        response.getWriter().flush();
        // Every JSON reply here follows the same sequence: status and headers, then write, flush
        // and close on the response writer.
        response.getWriter().close();
    }


    private void handleGetProjects(HttpServletResponse response) throws IOException {
        List<ExtendedProject> extendedProjects = ProjectServiceManager.getIntegratedProjects();
        List<Project> projects = extendedProjects.stream().map(ExtendedProject::getProject).collect(Collectors.toList());
        String jsonToSend = new Gson().toJson(projects);
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(jsonToSend);
        response.getWriter().flush();
        response.getWriter().close();
    }


    private void handleGetProjectRepositories(HttpServletResponse response, String requestBody) throws IOException {
        JSONObject jsonBody = new JSONObject(requestBody);
        // A body without projectKey gets 400 and no content.
        if (jsonBody.has("projectKey")) {
            String projectKey = jsonBody.getString("projectKey");

            ExtendedProject project = ProjectServiceManager.getProjectByKey(projectKey);
            List<Repository> repositories = new ArrayList<>();

            // A project that is not integrated yields an empty JSON array with 200 rather than an
            // error.
            if (project.getIntegratedProject() != null) {
                List<ExtendedRepository> extendedRepositories = RepositoryServiceManager.getIntegratedProjectRepositories(project.getId());
                extendedRepositories.forEach(r -> repositories.add(r.getRepository()));
            }

            String jsonToSend = new Gson().toJson(repositories);
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write(jsonToSend);
            response.getWriter().flush();
            response.getWriter().close();

        } else {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }


    private void renderIssuesPage(HttpServletResponse response, Repository repository) throws ServletException, IOException {
        // Records are fetched by full repository name, ordered by severity, and passed to the soy
        // template under the keys repository and repoVulInfoValues.
        List<RepoVulInfo> repoVulInfoValues = repoVulInfoService.findByRepoNameAndOrderedBySeverity(RepositoryServiceManager.getFullRepoName(repository));
        Map<String, Object> map = new HashMap<>();
        map.put(REPOSITORY, repository);
        map.put("repoVulInfoValues", repoVulInfoValues);
        render(response, "plugin.lorlerix.repository", map);
    }


    /**
     * A blank body falls back to path index 3 when that index exists. Otherwise the body's
     * requestType field is used, and "" is returned when neither is present. A non-blank body that
     * is not a JSON object makes the JSONObject constructor throw.
     */
    private String getRequestType(String requestBody, String[] requestPathParts) throws IOException {
        String requestType = "";
        if (StringUtils.isBlank(requestBody)) {
            if (requestPathParts.length > 3) {
                requestType = requestPathParts[3];
            }
        } else {
            JSONObject jsonBody = new JSONObject(requestBody);
            if (jsonBody.has(REQUEST_TYPE)) {
                requestType = jsonBody.getString(REQUEST_TYPE);
            }
        }
        return requestType;
    }


    private void handleCreateIssue(HttpServletResponse response, Repository repository, String fullRepoName, String requestBody) throws IOException {
        // Fields missing from the body stay unset on the object; only fullRepoName is always
        // filled.
        RepoVulnerabilityObject repoVulnerabilityObject = convertRequestBodyToRepoVulnerability(fullRepoName, requestBody);
        // add the object to database and get the new object + we must return the ID in the new object
        RepoVulInfo repoVulInfo = repoVulInfoService.add(repoVulnerabilityObject);
        // A null from add means nothing was stored, so the answer is 400 and no webhook is sent.
        if (repoVulInfo != null) {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            // we are building the object include id. the id will be used by bolt to identify issue
            response.getWriter().write(createResponseToBolt(repoVulnerabilityObject.getTitle(), repoVulnerabilityObject.getHtmlVulnerability(), repoVulInfo.getID()).toString());

            //we need to call flush() for write to response.
            response.getWriter().flush();
            // after flush, should close the stream - write(),flush(),close()
            response.getWriter().close();
            // The webhook goes out only after the response is closed, and its boolean result is
            // ignored, so a failed send never changes the reply.
            sendIssueWebhook(repository, repoVulInfo);
        } else {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /**
     * Builds the payload and posts it under the issue:created event, returning the sender's
     * result, which both callers discard.
     */
    private boolean sendIssueWebhook(Repository repository, RepoVulInfo repoVulInfo) {
        JsonObject jsonBody = buildIssueCreatedPayload(repository, repoVulInfo);
        WebhookSender webhookSender = new WebhookSender(pluginConfigurationManager.getWebhookUrl());

        return webhookSender.sendWebhookUpdate(jsonBody.toString(), REPO_ISSUE_WEBHOOK);
    }

    private void handleGetIssues(HttpServletResponse response, String fullRepoName, Repository repository) throws IOException {
        // will build json holder that we will convert to array that we will send back to the Bolt.
        JsonArray arrayOfIssues = new JsonArray();
        // if the LorleRix hook is enabled for the repository then show them the vulnerability issue
        if (RepositoryHookServiceManager.isLorleRixHookEnabled(repository)) {
            // When the hook is disabled for the repository, no lookup happens and an empty array
            // is still returned with 200. A null lookup result is handled the same way.
            RepoVulInfo[] repoVulInfos = repoVulInfoService.findByRepoName(fullRepoName);
            if (repoVulInfos != null) {
                // for each object that we get we are building new json object for each one of the issues and insert it to the array
                for (RepoVulInfo repoVulInfo : repoVulInfos) {
                    // Here the title field carries the stored CVE, whereas the create reply uses
                    // the title sent in the request.
                    arrayOfIssues.add(createResponseToBolt(repoVulInfo.getCve(), repoVulInfo.getVulnerability(), repoVulInfo.getID()));
                }
            }
        }

        String jsonToSend = new Gson().toJson(arrayOfIssues);
        //  Set response content type
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(jsonToSend);
        response.getWriter().flush();
        response.getWriter().close();

    }

    private void handleGetIssueByRepoNameAndId(HttpServletResponse response, String fullRepoName, String requestBody) throws IOException {
        // should check if it's integrated
        String issueId = null;
        JSONObject jsonBody = new JSONObject(requestBody);
        if (jsonBody.has("issueId")) {
            issueId = jsonBody.getString("issueId");

            // The issueId string is parsed with Integer.valueOf, so a non-numeric value throws
            // NumberFormatException before any lookup.
            RepoVulInfo repoVulInfo = repoVulInfoService.findByRepoNameAndId(fullRepoName, Integer.valueOf(issueId));

            // Both an unknown issue and a body without issueId answer 404 with no content.
            if (repoVulInfo == null) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            } else {
                JsonObject jsonObject = createResponseToBolt(repoVulInfo.getCve(), repoVulInfo.getVulnerability(), repoVulInfo.getID());
                String jsonToSend = new Gson().toJson(jsonObject);
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                response.getWriter().write(jsonToSend);
                response.getWriter().flush();
                response.getWriter().close();
            }
        } else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }


    private void handleDeleteIssues(HttpServletResponse response, String fullRepoName) {
        // Removes every issue stored under the repository name and answers 200 with no body.
        repoVulInfoService.deleteIssues(fullRepoName);
        response.setStatus(HttpServletResponse.SC_OK);    // we send 200 OK status back to Bolt in order to communicate with it that it's ok and we finish.
    }


    private void handleUpdateIssueToEnableRemediate(Repository repository, HttpServletResponse response, String issueId, String redirectUrl) throws ServletException, IOException {
        // the issue ID comes from the last segment of the request path
        RepoVulInfo repoVulInfo = repoVulInfoService.findByRepoNameAndId(RepositoryServiceManager.getFullRepoName(repository), Integer.valueOf(issueId));
        // An unknown ID skips the update, but the caller is still redirected.
        if (repoVulInfo != null) {
            String body = repoVulInfo.getVulnerability();
            // String.replace changes every occurrence of the marker comment into the remediation
            // notice; if the marker is absent the body stays as it was.
            body = body.replace("<!-- REMEDIATE-OPEN-PR-CHECKBOX-IND -->",
                    "\n<hr>\n\u26D1\uFE0F Automatic Remediation will be attempted for this issue.");
            // This only matches the exact text "isOpenPROnVulnerability":false with no spaces
            // around the colon; any other spacing leaves the flag unchanged.
            body = body.replace("\"isOpenPROnVulnerability\":false", "\"isOpenPROnVulnerability\":true");
            repoVulInfo.setVulnerability(body);
            // The record is saved before the webhook is built, so the payload carries the updated
            // body.
            repoVulInfo.save();

            //send webhook
            sendIssueWebhook(repository, repoVulInfo);
        }
        response.sendRedirect(redirectUrl);
    }




    private void handleDeleteSelectedIssues(Repository repository, HttpServletResponse response, String issueId, String redirectUrl) throws ServletException, IOException {
        // Deletes by repository name and parsed integer ID, then redirects back to the repository
        // page whatever the outcome.
        repoVulInfoService.deleteIssue(RepositoryServiceManager.getFullRepoName(repository), Integer.valueOf(issueId));
        response.sendRedirect(redirectUrl);
    }



    /**
     * Builds the {id, title, body} shape shared by issue replies and by the webhook's issue field.
     */
    private JsonObject createResponseToBolt(String title, String body, int id) {
        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        result.addProperty("title", title);
        result.addProperty("body", body);
        return result;
    }


    private RepoVulnerabilityObject convertRequestBodyToRepoVulnerability(String fullRepoName, String requestBody) {
        RepoVulnerabilityObject result = new RepoVulnerabilityObject();
        result.setFullRepoName(fullRepoName);
        JSONObject jsonBody = new JSONObject(requestBody);
        if (jsonBody.has("title")) {
            result.setTitle(jsonBody.getString("title"));
        }
        if (jsonBody.has("cve")) {
            result.setCve(jsonBody.getString("cve"));
        }
        if (jsonBody.has("severity")) {
            // The severity is upper-cased before SeverityType.valueOf, so "high" maps to HIGH, but
            // a name with no matching constant throws IllegalArgumentException.
            result.setSeverity(SeverityType.valueOf(jsonBody.getString("severity").toUpperCase()));
        }
        if (jsonBody.has("body")) {
            result.setHtmlVulnerability(jsonBody.getString("body"));
        }
        return result;
    }

    /**
     * The payload holds eventKey, the current user as actor, a repository DTO that includes the
     * default branch, and the issue in the same shape as the replies.
     */
    private JsonObject buildIssueCreatedPayload(Repository repository, RepoVulInfo repoVulInfo) {
        Gson gson = new Gson();

        JsonObject jsonObject = createResponseToBolt(repoVulInfo.getCve(), repoVulInfo.getVulnerability(), repoVulInfo.getID());

        JsonObject result = new JsonObject();
        result.addProperty(EVENT_KEY, REPO_ISSUE_WEBHOOK);
        result.add(ACTOR, gson.toJsonTree(ConvertUtils.convertToActorDto(AuthenticationContextManager.getCurrentUser())));
        result.add(REPOSITORY, gson.toJsonTree(ConvertUtils.convertToRepositoryDto(repository,
                BranchServiceManager.getDefaultBranch(repository), AuthenticationContextManager.getCurrentUser())));
        result.add(ISSUE, jsonObject);

        return result;
    }


}
