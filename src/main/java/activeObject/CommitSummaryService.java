/*
 * Stores and finds commit summaries in Active Objects, keeping one row per repoCommit value as
 * long as rows are written through add.
 */
package activeObject;

import com.atlassian.activeobjects.external.ActiveObjects;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class CommitSummaryService {
    private final ActiveObjects activeObjects;

    public CommitSummaryService(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    public CommitSummaryBuild findByRepoCommit(String repoCommit) {
        CommitSummaryBuild[] found = activeObjects.find(CommitSummaryBuild.class, Query.select().where("REPO_COMMIT = ?", repoCommit));
        // When several rows match, the first one returned is used.
        return found.length == 0 ? null : found[0];
    }

    /**
     * Stores the summary of a commit, replacing an earlier one.
     */
    public CommitSummaryBuild add(String repoCommit, String summaryHtml) {
        CommitSummaryBuild summary = findByRepoCommit(repoCommit);
        // A new key creates a row with both columns set at once; an existing row only has its HTML
        // replaced and saved, so it keeps its id.
        if (summary == null) {
            return activeObjects.create(CommitSummaryBuild.class, new DBParam("REPO_COMMIT", repoCommit), new DBParam("SUMMARY_HTML", summaryHtml));
        }
        summary.setSummaryHtml(summaryHtml);
        summary.save();
        return summary;
    }
}
