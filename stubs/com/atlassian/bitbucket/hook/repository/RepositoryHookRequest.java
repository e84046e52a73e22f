// Stand-in for the host (Bitbucket Server public API): only the members the plugin calls.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;

import java.util.Collection;

public interface RepositoryHookRequest {
    Repository getRepository();

    Collection<RefChange> getRefChanges();

    RepositoryHookTrigger getTrigger();
}
