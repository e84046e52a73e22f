/*
 * Persists issues per repository in Active Objects, matched by the full repository name string.
 * add stores one issue; the find methods read issues back, optionally sorted by severity; the
 * delete methods remove one issue or all of them.
 */
package activeObject;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import models.RepoVulnerabilityObject;
import models.SeverityType;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepoVulInfoService {
    private static final Logger logger = LoggerFactory.getLogger(RepoVulInfoService.class);

    private final ActiveObjects activeObjects;

    public RepoVulInfoService(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * @return the stored issue, or null when it can't be stored
     */
    public RepoVulInfo add(RepoVulnerabilityObject repoVulnerabilityObject) {
        try {
            // Severity is stored as the enum name so that SeverityType.valueOf can read it back
            // when sorting.
            return activeObjects.create(RepoVulInfo.class,
                    new DBParam("FULL_REPO_NAME", repoVulnerabilityObject.getFullRepoName()),
                    new DBParam("CVE", repoVulnerabilityObject.getCve()),
                    new DBParam("SEVERITY", repoVulnerabilityObject.getSeverity().name()),
                    new DBParam("VULNERABILITY", repoVulnerabilityObject.getHtmlVulnerability()));
        } catch (Exception e) {
            logger.error("Failed to store the issue of " + repoVulnerabilityObject.getFullRepoName(), e);
            return null;
        }
    }

    public RepoVulInfo[] findByRepoName(String fullRepoName) {
        return activeObjects.find(RepoVulInfo.class, Query.select().where("FULL_REPO_NAME = ?", fullRepoName));
    }

    /**
     * @return the repository's issues, CRITICAL first
     */
    public List<RepoVulInfo> findByRepoNameAndOrderedBySeverity(String fullRepoName) {
        return Arrays.stream(findByRepoName(fullRepoName))
                .sorted(Comparator.comparing((RepoVulInfo issue) -> SeverityType.valueOf(issue.getSeverity())).reversed())
                .collect(Collectors.toList());
    }

    public RepoVulInfo findByRepoNameAndId(String fullRepoName, int id) {
        // Matching the name as well as the id means an id from another repository finds nothing.
        RepoVulInfo[] found = activeObjects.find(RepoVulInfo.class, Query.select().where("FULL_REPO_NAME = ? AND ID = ?", fullRepoName, id));
        return found.length == 0 ? null : found[0];
    }

    public void deleteIssues(String fullRepoName) {
        activeObjects.deleteWithSQL(RepoVulInfo.class, "FULL_REPO_NAME = ?", fullRepoName);
    }

    public void deleteIssue(String fullRepoName, int id) {
        // As in findByRepoNameAndId, an id that belongs to another repository deletes nothing.
        activeObjects.deleteWithSQL(RepoVulInfo.class, "FULL_REPO_NAME = ? AND ID = ?", fullRepoName, id);
    }
}
