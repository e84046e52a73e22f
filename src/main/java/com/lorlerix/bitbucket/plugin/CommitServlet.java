/*
 * Serves a per-commit page and a small JSON endpoint that both read and write a stored HTML
 * summary, keyed by the commit id joined to a type suffix taken from the request path. GET
 * resolves the commit from the path, looks up the summary and renders a template with the
 * repository and that summary. POST either stores a summary sent in the JSON body or, for one
 * recognised requestType, returns the stored summary as JSON. Both methods check authentication
 * first and answer 401 when it fails, and 404 when the path names no commit.
 */
package com.lorlerix.bitbucket.plugin;

import Manager.AuthenticationContextManager;
import Manager.CommitServiceManager;
import Manager.RepositoryServiceManager;

import activeObject.CommitSummaryBuild;
import activeObject.CommitSummaryService;

import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import utils.StringUtils;

public class CommitServlet extends AbstractServlet {

    /**
     * JSON body field carrying the summary HTML, used both for the POST input and for the JSON
     * reply.
     */
    public static final String SUMMARY = "summary";
    /**
     * JSON body field that selects a read action; it is only looked at when no summary field is
     * present.
     */
    public static final String REQUEST_TYPE = "requestType";

    private final CommitSummaryService commitSummaryService;

    public CommitServlet(SoyTemplateRenderer soyTemplateRenderer, CommitSummaryService commitSummaryService) {
        super(soyTemplateRenderer);
        this.commitSummaryService = commitSummaryService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean authenticatedRequest = AuthenticationContextManager.isAuthenticated();
        if (authenticatedRequest) {
            Commit commit = CommitServiceManager.getCommitFromPath(request.getPathInfo());
            if (commit == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String commitType = CommitServiceManager.getCommitTypeFromPath(request.getPathInfo(), commit.getId());
            // The key is the commit id with the path-derived type suffix appended; doPost builds
            // it the same way, so a summary stored by POST is the one found here.
            CommitSummaryBuild commitSummaryBuild = this.commitSummaryService.findByRepoCommit(commit.getId() + commitType);
            // Missing and blank summaries both end as an empty string, so the template never
            // receives null.
            String summaryHtml = "";
            if (commitSummaryBuild != null && StringUtils.isNotBlank(commitSummaryBuild.getSummaryHtml())) {
                summaryHtml = commitSummaryBuild.getSummaryHtml();
            }
            Map<String, Object> map = new HashMap<>();
            map.put("repository", RepositoryServiceManager.getRepoFromPath(request.getPathInfo()));
            map.put("summaryHtml", summaryHtml);
            render(response, "plugin.lorlerix.commit", map);
        } else {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        boolean authenticatedRequest = AuthenticationContextManager.isAuthenticated();
        if (authenticatedRequest) {
            String summaryHtml = null;
            Commit commit = CommitServiceManager.getCommitFromPath(request.getPathInfo());
            if (commit == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // The whole body is joined into one string; a body that is not a JSON object makes the
            // JSONObject constructor throw, and that exception leaves doPost.
            String requestBody = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
            JSONObject jsonBody = new JSONObject(requestBody);
            // A summary field takes priority: if both fields are sent, the summary is stored and
            // requestType is ignored.
            if (jsonBody.has(SUMMARY)) {
                summaryHtml = jsonBody.getString(SUMMARY);
                String commitType = CommitServiceManager.getCommitTypeFromPath(request.getPathInfo(), commit.getId());
                this.commitSummaryService.add(commit.getId() + commitType, summaryHtml);
                response.setStatus(HttpServletResponse.SC_OK);
            } else if (jsonBody.has(REQUEST_TYPE)) {
                    String requestType = jsonBody.getString(REQUEST_TYPE);
                    if ("getBuildStatusSummary".equals(requestType)) {
                        JsonObject responseJsonBody = new JsonObject();
                        String commitType = CommitServiceManager.getCommitTypeFromPath(request.getPathInfo(), commit.getId());
                        CommitSummaryBuild commitSummaryBuild = this.commitSummaryService.findByRepoCommit(commit.getId() + commitType);
                        if (commitSummaryBuild != null && StringUtils.isNotBlank(commitSummaryBuild.getSummaryHtml())) {
                            // With no non-blank stored summary, the reply is still 200 with an
                            // empty JSON object {}.
                            responseJsonBody.addProperty(SUMMARY, commitSummaryBuild.getSummaryHtml());
                        }
                        String jsonToSend = responseJsonBody.toString();
                        response.setStatus(HttpServletResponse.SC_OK);
                        response.setContentType("application/json");
                        response.setCharacterEncoding("UTF-8");
                        response.getWriter().write(jsonToSend);
                        response.getWriter().flush();
                        response.getWriter().close();
                    } else {
                        // Unknown requestType values get 400, the same as bodies that have neither
                        // field.
                        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    }
            }
            else {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
        }else {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

}
