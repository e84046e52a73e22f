// Stand-in for the host (Bitbucket Server public API): only the members the plugin calls.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface RepositoryService {
    Repository getBySlug(String projectKey, String slug);

    Page<Repository> findByProjectId(int projectId, PageRequest pageRequest);
}
