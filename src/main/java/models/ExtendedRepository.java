package models;

import Manager.RepositoryHookServiceManager;

import com.atlassian.bitbucket.repository.Repository;

/**
 * Wraps a repository. isChecked asks RepositoryHookService on every call whether the plugin's hook
 * is enabled, so the answer is never cached.
 */
public class ExtendedRepository {
    private final Repository repository;

    public ExtendedRepository(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }

    public String getName() {
        return repository.getName();
    }

    public boolean isChecked() {
        return RepositoryHookServiceManager.isLorleRixHookEnabled(repository);
    }
}
