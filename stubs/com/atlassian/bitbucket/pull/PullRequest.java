// Stand-in for the host (Bitbucket Server public API): only the members the plugin calls.
package com.atlassian.bitbucket.pull;

public interface PullRequest {
    long getId();

    String getTitle();

    PullRequestRef getFromRef();

    PullRequestRef getToRef();
}
