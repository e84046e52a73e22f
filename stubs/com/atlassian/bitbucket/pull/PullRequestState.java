// Stand-in for the host (Bitbucket Server public API): only the members the plugin calls.
package com.atlassian.bitbucket.pull;

public enum PullRequestState {
    OPEN, DECLINED, MERGED
}
