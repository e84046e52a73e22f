// Stand-in for the host (Bitbucket Server public API): only the members the plugin calls.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.pull.PullRequest;

public interface PullRequestMergeHookRequest extends RepositoryHookRequest {
    PullRequest getPullRequest();
}
