// Stand-in for the host (Bitbucket Server public API): only the members the plugin calls.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.repository.Repository;

public interface RepositoryHookService {
    RepositoryHook getByKey(Repository repository, String hookKey);

    RepositoryHook enable(Repository repository, String hookKey);

    RepositoryHook disable(Repository repository, String hookKey);
}
