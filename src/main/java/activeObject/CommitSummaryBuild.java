/*
 * Active Objects entity holding a commit's summary HTML, looked up by the REPO_COMMIT column.
 * UNLIMITED lets the HTML go past the default string column length.
 */
package activeObject;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface CommitSummaryBuild extends Entity {
    String getRepoCommit();

    void setRepoCommit(String repoCommit);

    @StringLength(StringLength.UNLIMITED)
    String getSummaryHtml();

    @StringLength(StringLength.UNLIMITED)
    void setSummaryHtml(String summaryHtml);
}
