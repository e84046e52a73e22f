// Stand-in for the host (Bitbucket Server public API): only the members the plugin calls.
package com.atlassian.bitbucket.event.pull;

import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestAction;

/**
 * Subclasses pass the source, pull request and action, which are stored unchecked and returned
 * unchanged.
 */
public abstract class PullRequestEvent {
    private final Object source;
    private final PullRequest pullRequest;
    private final PullRequestAction action;

    protected PullRequestEvent(Object source, PullRequest pullRequest, PullRequestAction action) {
        this.source = source;
        this.pullRequest = pullRequest;
        this.action = action;
    }

    public Object getSource() {
        return source;
    }

    public PullRequest getPullRequest() {
        return pullRequest;
    }

    public PullRequestAction getAction() {
        return action;
    }
}
