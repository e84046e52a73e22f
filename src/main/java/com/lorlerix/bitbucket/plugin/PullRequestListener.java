/*
 * Sends a webhook to the configured URL for pull-request events, except merges and comment events.
 * The event action name becomes the event key, and a JSON payload is built with the current user
 * as actor, the source repository, and the pull request. Failures are logged and never thrown back
 * to the event system.
 */
package com.lorlerix.bitbucket.plugin;

import Manager.AuthenticationContextManager;
import Manager.BranchServiceManager;
import Manager.PluginConfigurationManager;
import Manager.PluginConfigurationManagerSingleton;

import com.atlassian.bitbucket.event.pull.PullRequestEvent;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestAction;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.event.api.EventListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import models.WebhookSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.ConvertUtils;

public class PullRequestListener {
    private final static Logger logger = LoggerFactory.getLogger(PullRequestListener.class);
    private final static String EVENT_KEY = "eventKey";
    private final static String PULL_REQUEST = "pullRequest";
    private final static String ACTOR = "actor";
    private final static String REPOSITORY = "repository";

    private final PluginConfigurationManager pluginConfigurationManager;
    private WebhookSender webhookSender;
    private List<String> events;

    public PullRequestListener() {
        this.pluginConfigurationManager = PluginConfigurationManagerSingleton.getInstance();
        // The sender is built once with the URL that is configured at construction time.
        this.webhookSender = new WebhookSender(pluginConfigurationManager.getWebhookUrl());
        this.events = new ArrayList<>();
    }

    @EventListener
    public void onPullRequestEvent(PullRequestEvent prEvent) {
        try {
            // The action's id is turned back into a PullRequestAction so its enum name can drive
            // both filtering and the event key.
            String prAction = PullRequestAction.fromId(prEvent.getAction().getId()).toString();
            // Merges are skipped because PushPostRepositoryHook already sends
            // "pullrequest:fulfilled" for them; every comment variant is skipped by its
            // "COMMENTED" prefix.
            if (!prAction.equals("MERGED") && !prAction.startsWith("COMMENTED")) {
                // For example, OPENED gives "pullrequest:opened".
                String eventKey = "pullrequest:" + prAction.toLowerCase();
                webhookSender.sendWebhookUpdate(buildPullRequestPayload(prEvent, eventKey).toString(), eventKey);
            }
        } catch (Exception ex) {
            logger.error("Failed to send pull request webhook", ex);
        }
    }

    private JsonObject buildPullRequestPayload(PullRequestEvent prEvent, String eventKey) {
        Gson gson = new Gson();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(EVENT_KEY, eventKey);
        jsonObject.add(ACTOR, gson.toJsonTree(ConvertUtils.convertToActorDto(AuthenticationContextManager.getCurrentUser())));

        PullRequest pullRequest = prEvent.getPullRequest();
        // The repository in the payload is the one on the pull request's from-ref, which is the
        // source side of the pull request.
        Repository repo = pullRequest.getFromRef().getRepository();
        jsonObject.add(REPOSITORY, gson.toJsonTree(ConvertUtils.convertToRepositoryDto(repo, BranchServiceManager.getDefaultBranch(repo), AuthenticationContextManager.getCurrentUser())));
        jsonObject.add(PULL_REQUEST, gson.toJsonTree(ConvertUtils.convertToPullRequestDto(pullRequest)));
        return jsonObject;
    }
}
