// Stand-in for the host (Bitbucket Server public API): only the members the plugin calls.
package com.atlassian.bitbucket.repository;

public interface RefService {
    /** @throws NoDefaultBranchException when the repository has no default branch */
    Branch getDefaultBranch(Repository repository);
}
