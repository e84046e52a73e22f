/*
 * Runs RepoVulInfoService against an in-memory H2 database through HostActiveObjects. It adds
 * issues for two repositories, then checks the severity ordering, lookup by id within one
 * repository, and deletion that touches one repository only.
 */
package activeObject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.stream.Collectors;

import models.RepoVulnerabilityObject;
import models.SeverityType;

import org.junit.jupiter.api.Test;

import standin.HostActiveObjects;

class RepoVulInfoServiceTest {
    private static RepoVulnerabilityObject issue(String fullRepoName, String cve, SeverityType severity) {
        RepoVulnerabilityObject issue = new RepoVulnerabilityObject();
        issue.setFullRepoName(fullRepoName);
        issue.setCve(cve);
        issue.setSeverity(severity);
        issue.setHtmlVulnerability("<p>" + cve + "</p>");
        return issue;
    }

    @Test
    void ordersLooksUpAndDeletesIssuesByRepository() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive while no connection is
        // open, so rows persist between the service's calls.
        HostActiveObjects activeObjects = new HostActiveObjects("jdbc:h2:mem:issues;DB_CLOSE_DELAY=-1");
        // The RepoVulInfo table has to be created before the service first reads or writes it.
        activeObjects.migrate(RepoVulInfo.class);
        RepoVulInfoService service = new RepoVulInfoService(activeObjects);
        service.add(issue("A/one", "CVE-1", SeverityType.LOW));
        service.add(issue("A/one", "CVE-2", SeverityType.CRITICAL));
        service.add(issue("A/one", "CVE-3", SeverityType.MEDIUM));
        int otherId = service.add(issue("B/two", "CVE-4", SeverityType.HIGH)).getID();
        // An issue with no severity is not stored, and add returns null.
        assertNull(service.add(issue("A/one", "CVE-5", null)));

        // The result is ordered by severity, CRITICAL then MEDIUM then LOW, giving CVE-2 CVE-3
        // CVE-1 rather than the insertion order CVE-1 CVE-2 CVE-3.
        assertEquals("CVE-2 CVE-3 CVE-1", service.findByRepoNameAndOrderedBySeverity("A/one").stream()
                .map(RepoVulInfo::getCve).collect(Collectors.joining(" ")));
        assertEquals("CVE-4", service.findByRepoNameAndId("B/two", otherId).getCve());
        // B/two's id asked for under A/one gives null, so lookups by id are limited to the named
        // repository.
        assertNull(service.findByRepoNameAndId("A/one", otherId));

        // Deletes only A/one's issues; the following assertion shows B/two's single issue
        // survives.
        service.deleteIssues("A/one");
        assertEquals(0, service.findByRepoName("A/one").length);
        assertEquals(1, service.findByRepoName("B/two").length);
    }
}
