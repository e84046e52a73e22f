/*
 * Runs after repository updates and sends "repo:refs_changed" for pushes, web file edits and
 * pull-request merges, followed by "pullrequest:fulfilled" for merges. Each payload carries the
 * current user as actor and the repository with its default branch, plus either the ref changes or
 * the pull request. After construction it runs a one-time migration of stored settings to
 * project-based integration. Any exception is logged so a failed webhook never affects the update
 * that triggered it.
 */
package com.lorlerix.bitbucket.plugin;

import Manager.AuthenticationContextManager;
import Manager.BranchServiceManager;
import Manager.PluginConfigurationManager;
import Manager.PluginConfigurationManagerSingleton;
import Manager.ProjectServiceManager;

import com.atlassian.bitbucket.hook.repository.PostRepositoryHook;
import com.atlassian.bitbucket.hook.repository.PostRepositoryHookContext;
import com.atlassian.bitbucket.hook.repository.PullRequestMergeHookRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.StandardRepositoryHookTrigger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;

import models.WebhookSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.ConvertUtils;

public class PushPostRepositoryHook implements PostRepositoryHook<RepositoryHookRequest> {

    private final static Logger logger = LoggerFactory.getLogger(PushPostRepositoryHook.class);
    private final static String REPO_REFS_CHANGED = "repo:refs_changed";
    private final static String PULL_REQUEST_FULFILLED = "pullrequest:fulfilled";
    private final static String EVENT_KEY = "eventKey";
    private final static String ACTOR = "actor";
    private final static String REPOSITORY = "repository";
    private final static String CHANGES = "changes";
    private final static String PULL_REQUEST = "pullRequest";
    private final static String INSTALLATION_REPOSITORIES = "installation_repositories";
    private final static String REPOSITORIES_ADDED = "repositories_added";

    private final PluginConfigurationManager pluginConfigurationManager;

    public PushPostRepositoryHook() {
        this.pluginConfigurationManager = PluginConfigurationManagerSingleton.getInstance();
    }

    /**
     * Migrates existing configuration to the project based integration.
     */
    @PostConstruct
    public void updateOnEnableRepositories() {
        // Called once by the container after the constructor, so the migration can use the
        // configuration manager and services already in place.
        ProjectServiceManager.migrateToProjectBasedIntegration();
    }

    @Override
    public void postUpdate(@Nonnull PostRepositoryHookContext context, @Nonnull RepositoryHookRequest hookRequest) {
        try {
            // Trigger ids are lower-cased on both sides, so the match ignores case.
            String trigger = hookRequest.getTrigger().getId().toLowerCase();
            if (trigger.equals(StandardRepositoryHookTrigger.FILE_EDIT.getId().toLowerCase())
                    || trigger.equals(StandardRepositoryHookTrigger.REPO_PUSH.getId().toLowerCase())
                    || trigger.equals(StandardRepositoryHookTrigger.PULL_REQUEST_MERGE.getId().toLowerCase())) {
                // A new sender per update reads the current webhook URL each time.
                WebhookSender webhookSender = new WebhookSender(pluginConfigurationManager.getWebhookUrl());
                webhookSender.sendWebhookUpdate(buildPushPayload(hookRequest).toString(), REPO_REFS_CHANGED);
                // The result of the first send is ignored, so the merge event is sent even if the
                // refs-changed send failed.
                if (hookRequest instanceof PullRequestMergeHookRequest) {
                    webhookSender.sendWebhookUpdate(buildMergeRequestPayload((PullRequestMergeHookRequest) hookRequest).toString(), PULL_REQUEST_FULFILLED);
                }
            }
        } catch (Exception ex) {
            logger.error("Failed to send push webhook", ex);
        }
    }

    private JsonObject buildPushPayload(RepositoryHookRequest hookRequest) {
        Gson gson = new Gson();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(EVENT_KEY, REPO_REFS_CHANGED);
        jsonObject.add(ACTOR, gson.toJsonTree(ConvertUtils.convertToActorDto(AuthenticationContextManager.getCurrentUser())));
        jsonObject.add(REPOSITORY, gson.toJsonTree(ConvertUtils.convertToRepositoryDto(hookRequest.getRepository(), BranchServiceManager.getDefaultBranch(hookRequest.getRepository()), AuthenticationContextManager.getCurrentUser())));
        // The repository is passed along with the ref changes so each change can be described in
        // that repository's context.
        jsonObject.add(CHANGES, gson.toJsonTree(ConvertUtils.convertToChangesDto(hookRequest.getRefChanges(), hookRequest.getRepository())));
        return jsonObject;
    }

    private JsonObject buildMergeRequestPayload(PullRequestMergeHookRequest hookRequest) {
        Gson gson = new Gson();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(EVENT_KEY, PULL_REQUEST_FULFILLED);
        jsonObject.add(ACTOR, gson.toJsonTree(ConvertUtils.convertToActorDto(AuthenticationContextManager.getCurrentUser())));
        jsonObject.add(REPOSITORY, gson.toJsonTree(ConvertUtils.convertToRepositoryDto(hookRequest.getRepository(), BranchServiceManager.getDefaultBranch(hookRequest.getRepository()), AuthenticationContextManager.getCurrentUser())));
        // The pull request comes from the merge request itself; PullRequestListener skips MERGED,
        // so this is the only merge notification sent.
        jsonObject.add(PULL_REQUEST, gson.toJsonTree(ConvertUtils.convertToPullRequestDto(hookRequest.getPullRequest())));
        return jsonObject;
    }
}
