/*
 * Enables, disables and queries the plugin's own repository hook, identified by HOOK_KEY, on one
 * repository or a list of them. RepositoryHookService is fetched from ComponentLocator on each
 * call.
 */
package Manager;

import com.atlassian.bitbucket.hook.repository.RepositoryHook;
import com.atlassian.bitbucket.hook.repository.RepositoryHookService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.sal.api.component.ComponentLocator;

import java.util.List;

import models.ExtendedRepository;

public class RepositoryHookServiceManager {
    /**
     * Plugin key and hook module key joined by ':', the complete-key form that
     * RepositoryHookService looks hooks up by.
     */
    public static final String HOOK_KEY = "com.lorlerix.bitbucket.plugin:lorlerix-push-hook";

    public static RepositoryHook getByKey(Repository repository) {
        return service().getByKey(repository, HOOK_KEY);
    }

    public static void enable(Repository repository) {
        service().enable(repository, HOOK_KEY);
    }

    public static void disable(Repository repository) {
        service().disable(repository, HOOK_KEY);
    }

    public static void enableHooks(List<ExtendedRepository> repositories) {
        // Works through the list one repository at a time with no rollback, so an exception
        // partway leaves the earlier repositories enabled.
        repositories.forEach(repository -> enable(repository.getRepository()));
    }

    public static void disableHooks(List<ExtendedRepository> repositories) {
        repositories.forEach(repository -> disable(repository.getRepository()));
    }

    public static boolean isLorleRixHookEnabled(Repository repository) {
        RepositoryHook hook = getByKey(repository);
        // A null result from getByKey counts as not enabled.
        return hook != null && hook.isEnabled();
    }

    private static RepositoryHookService service() {
        return ComponentLocator.getComponent(RepositoryHookService.class);
    }
}
