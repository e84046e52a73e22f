/*
 * Renders the repository sidebar panel with counts of stored vulnerability issues by severity.
 * getHtml takes the repository from the web-panel context, getRepoSeverityCounter tallies its
 * records from RepoVulInfoService, and the four counts are concatenated into a fixed HTML table.
 */
package com.lorlerix.bitbucket.plugin;

import Manager.RepositoryServiceManager;

import activeObject.RepoVulInfo;
import activeObject.RepoVulInfoService;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.plugin.web.model.WebPanel;

import java.util.Map;

import models.RepoSeverityCounter;
import models.SeverityType;

/**
 * Adding WS section on the repositories' sidebar in order to view the number of open vulnerabilities for the specific repo.
 */
public class VulnerabilitiesPanel implements WebPanel {

    private final RepoVulInfoService repoVulInfoService;

    public VulnerabilitiesPanel(RepoVulInfoService repoVulInfoService) {
        this.repoVulInfoService = repoVulInfoService;
    }

    @Override
    public String getHtml(Map<String, Object> context) {
        // The web-panel context supplies the current repository under the key "repository", cast
        // here without a check.
        Repository currentRepo = (Repository) context.get("repository");

        RepoSeverityCounter repoSeverityCounter = getRepoSeverityCounter(RepositoryServiceManager.getFullRepoName(currentRepo));

        // The counts row is in the order critical, high, medium, low, which must match the label
        // row beneath it.
        return " <html>\n" +
                "    <head>\n" +
                "       <style>\n" +
                "           td {\n" +
                "               text-align:center;\n" +
                "              }\n" +
                "       </style>\n" +
                "    </head>\n" +
                "    <body>\n" +
                "        <p style = \"font-size:18px;display: inline;text-align:left;\">\n" +
                "            <b>Security - Vulnerabilities Status</b>\n" +
                "            <img src=\"https://s3.amazonaws.com/wss-public/bitbucketImages/companyLogoWithLabel.png\" alt=\"Mend logo\" width=\"120\" height=\"30\" style=\"display: inline;float: right;\">\n" +
                "            <span style = \"font-size:12px;float: right;margin-top: 10px;\">POWERED BY &ensp;</span>\n" +
                "        </p>" +
                "    <table style=\"width:22%;table-layout:fixed;\">\n" +
                "        <tr>\n" +
                "          <td style = \"font-size:30px;color:#a72461;font-weight:bold;\">" + repoSeverityCounter.getNumCritical()+"</td>\n" +
                "          <td style = \"font-size:30px;color:red;font-weight:bold;\">" + repoSeverityCounter.getNumHigh()+"</td>\n" +
                "          <td style = \"font-size:30px;color:orange;font-weight:bold;\">" + repoSeverityCounter.getNumMedium()+"</td>\n" +
                "          <td style = \"font-size:30px;color:#e6e600;font-weight:bold;\">" + repoSeverityCounter.getNumLow()+"</td>\n"  +
                "        </tr>\n" +
                "        <tr>\n" +
                "            <td><b>Critical</b></td>\n" +
                "            <td><b>High</b></td>\n" +
                "            <td><b>Medium</b></td>\n" +
                "            <td><b>Low</b></td>\n" +
                "        </tr>\n" +
                "      </table>\n" +
                "      <br>\n"+
                "    </body>\n" +
                "</html>";
    }

    /**
     * Counts the repository's stored issues by severity in one pass, starting every count at zero.
     */
    private RepoSeverityCounter getRepoSeverityCounter(String fullRepoName) {
        RepoSeverityCounter result = new RepoSeverityCounter();
        RepoVulInfo[] allRepoVulInfo = repoVulInfoService.findByRepoName(fullRepoName);
        int numLow = 0, numMedium = 0, numHigh = 0, numCritical = 0;
        // A null lookup result leaves all four counts at zero.
        if (allRepoVulInfo != null) {
            for (RepoVulInfo repoVulInfo : allRepoVulInfo) {
                // The stored severity string must match a constant name exactly, because valueOf
                // throws on anything else, including lower case.
                SeverityType severityType = SeverityType.valueOf(repoVulInfo.getSeverity());
                // There is no default branch, so any SeverityType constant other than these four
                // is skipped and counted nowhere.
                switch (severityType) {
                    case LOW:
                        numLow++;
                        break;
                    case MEDIUM:
                        numMedium++;
                        break;
                    case HIGH:
                        numHigh++;
                        break;
                    case CRITICAL:
                        numCritical++;
                        break;
                }
            }
        }
        result.setNumLow(numLow);
        result.setNumMedium(numMedium);
        result.setNumHigh(numHigh);
        result.setNumCritical(numCritical);
        return result;
    }
}
