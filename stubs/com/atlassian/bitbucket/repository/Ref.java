// Stand-in for the host (Bitbucket Server public API): only the members the plugin calls.
package com.atlassian.bitbucket.repository;

public interface Ref extends MinimalRef {
    String getLatestCommit();
}
