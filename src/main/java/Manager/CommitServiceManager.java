/*
 * Resolves commits from request paths of the form /{KEY}/{slug}/{commitId}/{type}. The repository
 * comes from RepositoryServiceManager and the commit from CommitService, and any missing piece
 * gives null.
 */
package Manager;

import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.commit.CommitRequest;
import com.atlassian.bitbucket.commit.CommitService;
import com.atlassian.bitbucket.commit.NoSuchCommitException;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.sal.api.component.ComponentLocator;

public class CommitServiceManager {
    /**
     * @param path /{KEY}/{slug}/{commitId}[/{type}]
     * @return the commit, or null when there is no such commit
     */
    public static Commit getCommitFromPath(String path) {
        // A leading '/' makes parts[0] empty, so '/PRJ/repo/abc123' splits into ['', 'PRJ',
        // 'repo', 'abc123'] and the commit id sits at index 3.
        String[] parts = path == null ? new String[0] : path.split("/");
        Repository repository = RepositoryServiceManager.getRepoFromPath(parts);
        if (repository == null || parts.length < 4) {
            return null;
        }
        try {
            return ComponentLocator.getComponent(CommitService.class).getCommit(new CommitRequest.Builder(repository, parts[3]).build());
        } catch (NoSuchCommitException e) {
            return null;
        }
    }

    /**
     * @return the path segment after the commit id, "" when there is none
     */
    public static String getCommitTypeFromPath(String path, String commitId) {
        String[] parts = path.split("/");
        // The type is returned only when index 3 matches commitId, so a path for another commit
        // gives "". Unlike getCommitFromPath, a null path throws here.
        return parts.length > 4 && parts[3].equals(commitId) ? parts[4] : "";
    }
}
