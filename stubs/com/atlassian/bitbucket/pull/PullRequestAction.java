// Stand-in for the host (Bitbucket Server public API): only the members the plugin calls.
package com.atlassian.bitbucket.pull;

public enum PullRequestAction {
    APPROVED(0), COMMENTED(1), DECLINED(2), MERGED(3), OPENED(4), REOPENED(5), RESCOPED(6), UPDATED(7), UNAPPROVED(8), REVIEWED(9), DELETED(10);

    private final int id;

    PullRequestAction(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static PullRequestAction fromId(int id) {
        for (PullRequestAction action : values()) {
            if (action.id == id) {
                return action;
            }
        }
        throw new IllegalArgumentException("No PullRequestAction is associated with ID [" + id + "]");
    }
}
