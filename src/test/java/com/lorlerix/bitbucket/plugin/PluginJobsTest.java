/*
 * Drives each plugin servlet and event over HTTP against a StandInHost, which is started once from
 * a JSON world file. That file sets the users, the projects and their repositories, and a webhook
 * URL pointing back at the host's interceptor path. Every test sends Basic-authenticated requests
 * and reads the webhooks the interceptor has captured. The tests share the database, the project
 * and repository selections, and the captured list, so @Order fixes their sequence and later tests
 * build on earlier ones; for example OPS is integrated in test 4 before its repositories are
 * selected in test 6. Webhook checks first count the captured list and then look only at entries
 * after that count.
 */
package com.lorlerix.bitbucket.plugin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Manager.PluginConfigurationManagerSingleton;
import Manager.ProjectServiceManager;
import Manager.RepositoryHookServiceManager;
import Manager.RepositoryServiceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import models.ActivationType;
import models.MessageType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInHost;

/** Each job of the plugin, run over HTTP against the stand-in host that loads it from its descriptor. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PluginJobsTest {
    /**
     * Servlet path prefixes. REPOSITORY and COMMIT are followed by PROJECT/slug, and COMMIT then
     * by a commit id, as in SHOP/storefront/c1.
     */
    private static final String CONFIGURE = "/plugins/servlet/lorlerix/configure";
    private static final String PROJECT = "/plugins/servlet/lorlerix/project/";
    private static final String REPOSITORY = "/plugins/servlet/lorlerix/repository/";
    private static final String COMMIT = "/plugins/servlet/lorlerix/commit/";
    /**
     * Set once in startHost and shared by every test.
     */
    private static StandInHost host;
    private static String base;

    @BeforeAll
    static void startHost(@TempDir Path directory) throws Exception {
        // Binding port 0 gets a free port from the system. The socket is closed at once so that
        // the host can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            base = "http://localhost:" + socket.getLocalPort();
        }
        Path world = directory.resolve("jobs-world.json");
        // The JSON is written with single quotes, which are swapped for double quotes, so no value
        // may contain a quote. The port is base with everything up to its last colon removed, for
        // example 51234. SHOP holds storefront (hook on, commit c1) and payments. OPS holds deploy
        // and tools, LAB holds sandbox (hook on), and DOCS has no repositories.
        Files.write(world, ("{'port':" + base.replaceAll(".*:", "") + ",'users':[{'name':'admin','password':'pw'}],'projects':["
                + "{'key':'SHOP','name':'Shop','repositories':[{'slug':'storefront','defaultBranch':'master','hookEnabled':true,'commits':['c1']},"
                + "{'slug':'payments','defaultBranch':'master'}]},"
                + "{'key':'OPS','name':'Operations','repositories':[{'slug':'deploy','defaultBranch':'master'},{'slug':'tools','defaultBranch':'master'}]},"
                + "{'key':'LAB','name':'Lab','repositories':[{'slug':'sandbox','defaultBranch':'master','hookEnabled':true}]},{'key':'DOCS','name':'Docs'}],"
                + "'pluginSettings':{'com.lorlerix.bitbucket.plugin.webhookUrl':'" + base + "/stand-in/interceptor'}}").replace('\'', '"').getBytes(UTF_8));
        host = StandInHost.start(world);
        // Polls every 20 ms until the plugin's startup migration ends. Test 1 asserts its result.
        while (ProjectServiceManager.isMigrationRunning()) {
            Thread.sleep(20);
        }
    }

    @AfterAll
    static void stopHost() throws Exception {
        host.stop();
    }

    /** @return the status, the body and the Location header */
    private static String[] http(String method, String path, String body, boolean authenticated) throws Exception {
        // Returns status, body and Location in that order; a missing Location header gives null.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so a 302 and its Location reach the caller.
        connection.setInstanceFollowRedirects(false);
        if (authenticated) {
            // These credentials match the only user in the world file.
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:pw".getBytes(UTF_8)));
        }
        if (body != null) {
            connection.setDoOutput(true);
            // A body starting with { goes as JSON, and anything else as a form.
            connection.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            connection.getOutputStream().write(body.getBytes(UTF_8));
        }
        // A status of 400 or more has its body in the error stream, which can be null; that case
        // gives an empty text.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = in == null ? "" : new BufferedReader(new InputStreamReader(in, UTF_8)).lines().collect(Collectors.joining("\n"));
        return new String[] {String.valueOf(connection.getResponseCode()), text, connection.getHeaderField("Location")};
    }

    private static String get(String path) throws Exception {
        return http("GET", path, null, true)[1];
    }

    private static String post(String path, String body) throws Exception {
        return http("POST", path, body, true)[1];
    }

    /**
     * more must be empty or start with a comma. For example ",\"projectKey\":\"OPS\"" yields
     * {"requestType":"getProjectRepositories","projectKey":"OPS"}.
     */
    private static String request(String repository, String requestType, String more) throws Exception {
        return post(REPOSITORY + repository, "{\"requestType\":\"" + requestType + "\"" + more + "}");
    }

    /**
     * The values are pasted in without escaping, so they must not contain quotes or backslashes.
     * Returns the id of the created issue.
     */
    private static int createIssue(String repository, String cve, String severity, String body) throws Exception {
        return new JSONObject(request(repository, "createIssue", ",\"title\":\"" + cve + "\",\"cve\":\"" + cve
                + "\",\"severity\":\"" + severity + "\",\"body\":\"" + body + "\"")).getInt("id");
    }

    /**
     * Reads every webhook the interceptor has received so far, in arrival order.
     */
    private static JSONArray webhooks() throws Exception {
        return new JSONArray(get("/stand-in/interceptor"));
    }

    private static List<JSONObject> webhooksSince(int from) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        webhooks().forEach(webhook -> result.add((JSONObject) webhook));
        // from is a count taken before the action, so only webhooks that arrived since then are
        // returned.
        return result.subList(from, result.size());
    }

    private static String eventKeys(List<JSONObject> webhooks) {
        return webhooks.stream().map(webhook -> webhook.getString("eventKey")).collect(Collectors.joining(" "));
    }

    private static String values(String jsonArray, String field) {
        // Reads field from each object in the array, space-joined; a missing field comes out as
        // "null".
        return new JSONArray(jsonArray).toList().stream().map(item -> String.valueOf(((java.util.Map<?, ?>) item).get(field))).collect(Collectors.joining(" "));
    }

    @Test
    @Order(1)
    void migrationIntegratesTheProjectsOfRepositoriesWithTheHook() throws Exception {
        // After migration, only projects that hold a repository with the hook enabled are
        // integrated: SHOP through storefront and LAB through sandbox. OPS and DOCS are not.
        assertEquals("SHOP LAB", values(request("SHOP/storefront", "getProjects", ""), "key"));
    }

    @Test
    @Order(2)
    void configurePageListsProjectsWithTheirIntegrationState() throws Exception {
        String page = get(CONFIGURE);
        // Each project checkbox is named after the project's name plus Indicator, and is checked
        // when the project is integrated.
        assertTrue(page.contains("name=\"ShopIndicator\" value=\"true\" checked>"));
        assertTrue(page.contains("name=\"OperationsIndicator\" value=\"true\">"));
        assertTrue(page.contains("href=\"/plugins/servlet/lorlerix/project/OPS\""));
    }

    @Test
    @Order(3)
    void activationIsRefusedUnlessTheLicenceServerGrantsIt() throws Exception {
        // An empty key is refused with 403 and the INVALID message.
        String[] blank = http("POST", CONFIGURE, "checkActivateKey=true&activationKeyTextarea=", true);
        assertEquals("403", blank[0]);
        assertTrue(blank[1].contains(ActivationType.INVALID.getMessage()));
        // A well-formed key whose wsEnvIdentifier points back at the host. Activation reports
        // CONNECTION_FAILED_APP, and no key is stored.
        String key = Base64.getEncoder().encodeToString(("{\"orgToken\":\"o\",\"secretKey\":\"s\",\"userKey\":\"u\",\"confVer\":\"1\",\"wsEnvIdentifier\":\""
                + base + "/stand-in/ws/agent\"}").getBytes(UTF_8));
        assertTrue(post(CONFIGURE, "checkActivateKey=true&activationKeyTextarea=" + URLEncoder.encode(key, "UTF-8"))
                .contains(ActivationType.CONNECTION_FAILED_APP.getMessage()));
        assertNull(PluginConfigurationManagerSingleton.getInstance().getActivationKey());
    }

    @Test
    @Order(4)
    void projectSelectionIntegratesAndRemovesProjects() throws Exception {
        // The issue is created while LAB is still integrated, so that the 404 at the end shows it
        // is no longer reachable after removal.
        int issue = createIssue("LAB/sandbox", "CVE-LAB", "low", "lab");
        int from = webhooks().length();
        // The form names only Shop and Operations, so LAB is removed and OPS is added.
        assertTrue(post(CONFIGURE, "ShopIndicator=true&OperationsIndicator=true").contains(MessageType.SAVED.getMessage()));
        assertEquals("SHOP OPS", values(request("SHOP/storefront", "getProjects", ""), "key"));
        List<JSONObject> sent = webhooksSince(from);
        // Exactly one webhook is sent, reporting sandbox under repositories_removed. Adding OPS,
        // which has no hooked repositories yet, sends nothing.
        assertEquals("installation_repositories", eventKeys(sent));
        assertEquals("sandbox", sent.get(0).getJSONObject("body").getJSONArray("repositories_removed").getJSONObject(0).getString("slug"));
        assertFalse(RepositoryHookServiceManager.isLorleRixHookEnabled(RepositoryServiceManager.getRepoFromPath("/LAB/sandbox")));
        assertEquals("404", http("POST", REPOSITORY + "LAB/sandbox", "{\"requestType\":\"getIssuesById\",\"issueId\":\"" + issue + "\"}", true)[0]);
    }

    @Test
    @Order(5)
    void projectPageListsTheRepositoriesOfIntegratedProjectsOnly() throws Exception {
        String page = get(PROJECT + "SHOP");
        // Repository checkboxes are named after the project name, a slash, the slug and Indicator.
        // storefront is checked because its hook is on.
        assertTrue(page.contains("name=\"Shop/storefrontIndicator\" value=\"true\" checked>"));
        assertTrue(page.contains("name=\"Shop/paymentsIndicator\" value=\"true\">"));
        // DOCS exists but is not integrated, and NONE does not exist; both give 404.
        assertEquals("404", http("GET", PROJECT + "DOCS", null, true)[0]);
        assertEquals("404", http("GET", PROJECT + "NONE", null, true)[0]);
    }

    @Test
    @Order(6)
    void repositorySelectionEnablesHooksAndRollsBackWhenTheWebhookFails() throws Exception {
        int from = webhooks().length();
        // Selecting deploy enables it, sends repositories_added naming deploy, and shows SCANNING.
        assertTrue(post(PROJECT + "OPS", "Operations/deployIndicator=true").contains(MessageType.SCANNING.getMessage()));
        List<JSONObject> sent = webhooksSince(from);
        assertEquals("installation_repositories", eventKeys(sent));
        assertEquals("deploy", sent.get(0).getJSONObject("body").getJSONArray("repositories_added").getJSONObject(0).getString("slug"));

        // The URL points at a path the host does not serve, so the webhook fails. It is restored
        // before any assertion runs, so a failed assertion cannot leave later tests without
        // webhooks.
        PluginConfigurationManagerSingleton.getInstance().setWebhookUrl(base + "/stand-in/missing");
        String failed = post(PROJECT + "OPS", "Operations/deployIndicator=true&Operations/toolsIndicator=true");
        PluginConfigurationManagerSingleton.getInstance().setWebhookUrl(base + "/stand-in/interceptor");
        assertTrue(failed.contains(MessageType.FAILED.getMessage()));
        // After the failed webhook the page shows the previous selection: deploy still checked and
        // tools unchecked.
        assertTrue(failed.contains("name=\"Operations/deployIndicator\" value=\"true\" checked>"));
        assertTrue(failed.contains("name=\"Operations/toolsIndicator\" value=\"true\">"));
        post(PROJECT + "OPS", "repositories=true");
        // deploy's hook is still enabled after the failed attempt and the follow-up post.
        assertTrue(RepositoryHookServiceManager.isLorleRixHookEnabled(RepositoryServiceManager.getRepoFromPath("/OPS/deploy")));
    }

    @Test
    @Order(7)
    void scannerIssuesActOnTheirOwnRepository() throws Exception {
        int from = webhooks().length();
        JSONObject created = new JSONObject(request("SHOP/storefront", "createIssue", ",\"title\":\"CVE-1\",\"cve\":\"CVE-1\",\"severity\":\"high\",\"body\":\"<p>\\u00e9</p>\""));
        int id = created.getInt("id");
        assertEquals("<p>\u00e9</p>", created.getString("body"));
        int other = createIssue("SHOP/payments", "CVE-2", "low", "two");
        List<JSONObject> sent = webhooksSince(from);
        // Each created issue sends one issue:created webhook, in creation order, and the first one
        // carries storefront's issue id.
        assertEquals("issue:created issue:created", eventKeys(sent));
        assertEquals(id, sent.get(0).getJSONObject("body").getJSONObject("issue").getInt("id"));
        assertEquals(String.valueOf(id), values(request("SHOP/storefront", "getIssues", ""), "id"));
        // storefront's issue id requested through payments gives 404, so issues are reachable only
        // through their own repository.
        assertEquals("404", http("POST", REPOSITORY + "SHOP/payments", "{\"requestType\":\"getIssuesById\",\"issueId\":\"" + id + "\"}", true)[0]);
        JSONObject found = new JSONObject(request("SHOP/storefront", "getIssuesById", ",\"issueId\":\"" + id + "\""));
        assertEquals("CVE-1 <p>\u00e9</p>", found.getString("title") + " " + found.getString("body"));
        // Clears storefront's issues only; the last line shows payments' CVE-2 remains.
        request("SHOP/storefront", "deleteIssues", "");
        assertEquals("[]", request("SHOP/storefront", "getIssues", ""));
        assertEquals("CVE-2", new JSONObject(request("SHOP/payments", "getIssuesById", ",\"issueId\":\"" + other + "\"")).getString("title"));
    }

    @Test
    @Order(8)
    void securityPageListsIssuesCriticalFirstAndActsOnThem() throws Exception {
        // The low issue's body carries the remediation marker, and the critical issue's body is
        // raw HTML.
        int low = createIssue("SHOP/storefront", "CVE-LOW", "low", "<!-- REMEDIATE-OPEN-PR-CHECKBOX-IND -->");
        int critical = createIssue("SHOP/storefront", "CVE-CRITICAL", "critical", "<b>bad</b>");
        // Both actions go through payments using storefront's ids. The page check below shows
        // neither had any effect.
        http("POST", REPOSITORY + "SHOP/payments/updateIssueToEnableRemediate/" + low, "", true);
        http("POST", REPOSITORY + "SHOP/payments/deleteSelectedIssues/" + critical, "", true);
        String page = get(REPOSITORY + "SHOP/storefront");
        // The critical issue is listed before the low one even though the low one was created
        // first, and the body's HTML appears as written.
        assertTrue(page.indexOf("CVE-CRITICAL") < page.indexOf("CVE-LOW") && page.contains("<b>bad</b>"));
        assertFalse(page.contains("Automatic Remediation"));

        // Acting through the issue's own repository answers 302 and redirects back to that
        // repository's security page.
        String[] remediate = http("POST", REPOSITORY + "SHOP/storefront/updateIssueToEnableRemediate/" + low, "", true);
        assertEquals("302", remediate[0]);
        assertTrue(remediate[2].endsWith(REPOSITORY + "SHOP/storefront"));
        assertTrue(get(REPOSITORY + "SHOP/storefront").contains("Automatic Remediation will be attempted"));
        assertEquals("302", http("POST", REPOSITORY + "SHOP/storefront/deleteSelectedIssues/" + critical, "", true)[0]);
        assertFalse(get(REPOSITORY + "SHOP/storefront").contains("CVE-CRITICAL"));
    }

    @Test
    @Order(9)
    void integratedRepositoriesAreListed() throws Exception {
        // The lists these tests expect after the selections made in tests 4 and 6.
        // getProjectRepositories narrows the list to OPS.
        assertEquals("storefront deploy tools", values(request("SHOP/storefront", "getRepositories", ""), "slug"));
        assertEquals("deploy tools", values(request("SHOP/storefront", "getProjectRepositories", ",\"projectKey\":\"OPS\""), "slug"));
    }

    @Test
    @Order(10)
    void commitSummaryIsStoredAndShown() throws Exception {
        // A JSON body without requestType stores the summary for commit c1. requestType
        // getBuildStatusSummary reads it back, and the GET page shows its HTML as written.
        assertEquals("200", http("POST", COMMIT + "SHOP/storefront/c1", "{\"summary\":\"<i>2 issues</i>\"}", true)[0]);
        assertEquals("<i>2 issues</i>", new JSONObject(post(COMMIT + "SHOP/storefront/c1", "{\"requestType\":\"getBuildStatusSummary\"}")).getString("summary"));
        assertTrue(get(COMMIT + "SHOP/storefront/c1").contains("<i>2 issues</i>"));
        // c2 is not among storefront's commits in the world file, so its page is 404.
        assertEquals("404", http("GET", COMMIT + "SHOP/storefront/c2", null, true)[0]);
    }

    @Test
    @Order(11)
    void pushesSendRefsChangedAndMergesAlsoFulfilled() throws Exception {
        String change = "\"changes\":[{\"ref\":\"refs/heads/master\",\"fromHash\":\"c0\",\"toHash\":\"c1\",\"type\":\"UPDATE\"}]";
        int from = webhooks().length();
        // repo-push sends repo:refs_changed; pull-request-merge sends repo:refs_changed and then
        // pullrequest:fulfilled with the pull request id. The payments push sends nothing, since
        // payments' hook is not enabled, which is why three pushes give three webhooks.
        post("/stand-in/push", "{\"repository\":\"SHOP/storefront\",\"trigger\":\"repo-push\"," + change + "}");
        post("/stand-in/push", "{\"repository\":\"SHOP/storefront\",\"trigger\":\"pull-request-merge\",\"pullRequestId\":7," + change + "}");
        post("/stand-in/push", "{\"repository\":\"SHOP/payments\",\"trigger\":\"repo-push\"," + change + "}");
        List<JSONObject> sent = webhooksSince(from);
        assertEquals("repo:refs_changed repo:refs_changed pullrequest:fulfilled", eventKeys(sent));
        assertEquals("c1", sent.get(0).getJSONObject("body").getJSONArray("changes").getJSONObject(0).getString("toHash"));
        assertEquals(7, sent.get(2).getJSONObject("body").getJSONObject("pullRequest").getInt("id"));
    }

    @Test
    @Order(12)
    void pullRequestEventsSendTheirAction() throws Exception {
        int from = webhooks().length();
        post("/stand-in/pull-request", "{\"repository\":\"SHOP/storefront\",\"id\":3,\"title\":\"Fix\",\"action\":\"OPENED\"}");
        // COMMENTED sends no webhook, so only OPENED appears. The actor is admin, the user these
        // requests authenticate as.
        post("/stand-in/pull-request", "{\"repository\":\"SHOP/storefront\",\"id\":3,\"title\":\"Fix\",\"action\":\"COMMENTED\"}");
        List<JSONObject> sent = webhooksSince(from);
        assertEquals("pullrequest:opened", eventKeys(sent));
        JSONObject body = sent.get(0).getJSONObject("body");
        assertEquals("Fix", body.getJSONObject("pullRequest").getString("title"));
        assertEquals("storefront", body.getJSONObject("repository").getString("slug"));
        assertEquals("admin", body.getJSONObject("actor").getString("name"));
    }

    @Test
    @Order(13)
    void sidebarPanelCountsTheRepositorysIssuesBySeverity() throws Exception {
        // deploy ends with 0 critical, 2 high, 1 medium and 0 low. The panel's bold cells list the
        // counts in that order, giving "0210".
        createIssue("OPS/deploy", "CVE-A", "high", "a");
        createIssue("OPS/deploy", "CVE-B", "high", "b");
        createIssue("OPS/deploy", "CVE-C", "medium", "c");
        // The repository page is fetched without credentials, and the panel still links to the
        // security servlet.
        String page = http("GET", "/projects/OPS/repos/deploy", null, false)[1];
        assertTrue(page.contains("href=\"/plugins/servlet/lorlerix/repository/OPS/deploy\""));
        Matcher counts = Pattern.compile("bold;\">(\\d+)</td>").matcher(page);
        StringBuilder critialHighMediumLow = new StringBuilder();
        while (counts.find()) {
            critialHighMediumLow.append(counts.group(1));
        }
        assertEquals("0210", critialHighMediumLow.toString());
    }

    @Test
    void requestsWithoutCredentialsGet401() throws Exception {
        for (String path : new String[] {CONFIGURE, PROJECT + "SHOP", REPOSITORY + "SHOP/storefront", COMMIT + "SHOP/storefront/c1"}) {
            assertEquals("401", http("GET", path, null, false)[0], path);
            assertEquals("401", http("POST", path, "{}", false)[0], path);
        }
    }
}
