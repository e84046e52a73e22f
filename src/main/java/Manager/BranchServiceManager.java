/*
 * Looks up a repository's default branch through RefService, fetched from ComponentLocator on each
 * call. NoDefaultBranchException is turned into null, so callers test for null instead of
 * catching.
 */
package Manager;

import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.NoDefaultBranchException;
import com.atlassian.bitbucket.repository.RefService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.sal.api.component.ComponentLocator;

public class BranchServiceManager {
    /**
     * @return the repository's default branch, or null when it has none
     */
    public static Branch getDefaultBranch(Repository repository) {
        try {
            return ComponentLocator.getComponent(RefService.class).getDefaultBranch(repository);
        } catch (NoDefaultBranchException e) {
            return null;
        }
    }
}
