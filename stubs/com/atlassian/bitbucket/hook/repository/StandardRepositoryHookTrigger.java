// Stand-in for the host (Bitbucket Server public API): only the members the plugin calls.
package com.atlassian.bitbucket.hook.repository;

public enum StandardRepositoryHookTrigger implements RepositoryHookTrigger {
    FILE_EDIT("file-edit"), REPO_PUSH("repo-push"), PULL_REQUEST_MERGE("pull-request-merge");

    private final String id;

    StandardRepositoryHookTrigger(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
