/*
 * Active Objects row for one issue in a repository, tied to it by the full repository name as
 * text. Severity is kept as text and the vulnerability HTML has unlimited length.
 */
package activeObject;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface RepoVulInfo extends Entity {
    String getFullRepoName();

    void setFullRepoName(String fullRepoName);

    String getCve();

    void setCve(String cve);

    String getSeverity();

    void setSeverity(String severity);

    @StringLength(StringLength.UNLIMITED)
    String getVulnerability();

    @StringLength(StringLength.UNLIMITED)
    void setVulnerability(String vulnerability);
}
