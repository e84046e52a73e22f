// Stand-in for the host (Bitbucket Server): its services, kept in memory and loaded from a world file (JSON).
package standin;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.commit.CommitRequest;
import com.atlassian.bitbucket.commit.CommitService;
import com.atlassian.bitbucket.commit.NoSuchCommitException;
import com.atlassian.bitbucket.hook.repository.RepositoryHook;
import com.atlassian.bitbucket.hook.repository.RepositoryHookService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.pull.PullRequestRef;
import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.NoDefaultBranchException;
import com.atlassian.bitbucket.repository.RefService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the host's project, repository, commit, ref, hook, settings and login services from data
 * read once from a JSON world object in the constructor. The current user is kept per thread, set
 * by setCurrentUser after authenticate. Hook enablement and plugin settings sit in concurrent
 * collections, while the rest stays fixed after loading. Users, projects and repositories get ids
 * in file order starting at 1. Unlike Bitbucket, none of these lookups or changes check the
 * current user's permissions.
 */
public class World implements AuthenticationContext, ProjectService, RepositoryService, CommitService, RefService,
        RepositoryHookService, PluginSettingsFactory {
    final int port;
    private final Map<String, HostUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final List<HostProject> projects = new ArrayList<>();
    private final List<HostRepository> repositories = new ArrayList<>();
    private final Map<Integer, List<String>> commits = new HashMap<>();
    private final Map<Integer, String> defaultBranches = new HashMap<>();
    private final List<Repository> hookEnabledAtStart = new ArrayList<>();
    private final Set<String> enabledHooks = ConcurrentHashMap.newKeySet();
    private final Map<String, Object> settings = new ConcurrentHashMap<>();
    private final ThreadLocal<ApplicationUser> currentUser = new ThreadLocal<>();

    public World(JSONObject world) {
        port = world.optInt("port", 7990);
        JSONArray userArray = world.getJSONArray("users");
        for (int i = 0; i < userArray.length(); i++) {
            JSONObject user = userArray.getJSONObject(i);
            HostUser hostUser = new HostUser(i + 1, user.getString("name"), user.optString("displayName", user.getString("name")), user.optString("email", null));
            users.put(hostUser.name, hostUser);
            passwords.put(hostUser.name, user.getString("password"));
        }
        JSONArray projectArray = world.getJSONArray("projects");
        for (int i = 0; i < projectArray.length(); i++) {
            JSONObject project = projectArray.getJSONObject(i);
            HostProject hostProject = new HostProject(i + 1, project.getString("key"), project.getString("name"));
            projects.add(hostProject);
            JSONArray repositoryArray = project.optJSONArray("repositories");
            for (int j = 0; repositoryArray != null && j < repositoryArray.length(); j++) {
                JSONObject repository = repositoryArray.getJSONObject(j);
                HostRepository hostRepository = new HostRepository(repositories.size() + 1, repository.getString("slug"),
                        repository.optString("name", repository.getString("slug")), hostProject);
                repositories.add(hostRepository);
                commits.put(hostRepository.id, repository.optJSONArray("commits") == null ? new ArrayList<>()
                        : repository.getJSONArray("commits").toList().stream().map(String::valueOf).collect(Collectors.toList()));
                if (repository.has("defaultBranch")) {
                    defaultBranches.put(hostRepository.id, repository.getString("defaultBranch"));
                }
                if (repository.optBoolean("hookEnabled")) {
                    hookEnabledAtStart.add(hostRepository);
                }
            }
        }
        JSONObject pluginSettings = world.optJSONObject("pluginSettings");
        if (pluginSettings != null) {
            pluginSettings.keySet().forEach(key -> settings.put(key, pluginSettings.getString(key)));
        }
    }

    /** Enables the plugin's hook where the world file says it is enabled. */
    void enableHooksAtStart(String hookKey) {
        hookEnabledAtStart.forEach(repository -> enable(repository, hookKey));
    }

    /** @param authorization an HTTP Basic Authorization header; the user it names with the right password, else null */
    ApplicationUser authenticate(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && credentials[1].equals(passwords.get(credentials[0])) ? users.get(credentials[0]) : null;
    }

    void setCurrentUser(ApplicationUser user) {
        currentUser.set(user);
    }

    boolean isHookEnabled(Repository repository, String hookKey) {
        return enabledHooks.contains(repository.getId() + ":" + hookKey);
    }

    @Override
    public boolean isAuthenticated() {
        return currentUser.get() != null;
    }

    @Override
    public ApplicationUser getCurrentUser() {
        return currentUser.get();
    }

    @Override
    public List<String> findAllKeys() {
        return projects.stream().map(HostProject::getKey).collect(Collectors.toList());
    }

    @Override
    public Project getById(int id) {
        return projects.stream().filter(project -> project.id == id).findFirst().orElse(null);
    }

    @Override
    public Project getByKey(String key) {
        return projects.stream().filter(project -> project.key.equals(key)).findFirst().orElse(null);
    }

    @Override
    public Repository getBySlug(String projectKey, String slug) {
        return repositories.stream().filter(repository -> repository.project.key.equals(projectKey) && repository.slug.equals(slug))
                .findFirst().orElse(null);
    }

    @Override
    public Page<Repository> findByProjectId(int projectId, PageRequest pageRequest) {
        List<Repository> all = repositories.stream().filter(repository -> repository.project.id == projectId).collect(Collectors.toList());
        List<Repository> values = all.subList(Math.min(pageRequest.getStart(), all.size()), Math.min(pageRequest.getStart() + pageRequest.getLimit(), all.size()));
        return () -> values;
    }

    @Override
    public Commit getCommit(CommitRequest request) {
        List<String> ids = commits.getOrDefault(request.getRepository().getId(), new ArrayList<>());
        String id = ids.stream().filter(commitId -> commitId.equals(request.getCommitId())).findFirst()
                .orElseThrow(() -> new NoSuchCommitException("No commit " + request.getCommitId()));
        return () -> id;
    }

    @Override
    public Branch getDefaultBranch(Repository repository) {
        String name = defaultBranches.get(repository.getId());
        if (name == null) {
            throw new NoDefaultBranchException(repository.getSlug() + " has no default branch");
        }
        List<String> ids = commits.get(repository.getId());
        // The branch tip is the last commit listed for the repository in the world file, or null
        // when the list is empty.
        return new HostRef("refs/heads/" + name, name, ids.isEmpty() ? null : ids.get(ids.size() - 1), repository);
    }

    @Override
    public RepositoryHook getByKey(Repository repository, String hookKey) {
        boolean enabled = isHookEnabled(repository, hookKey);
        return () -> enabled;
    }

    @Override
    public RepositoryHook enable(Repository repository, String hookKey) {
        // Any hook key is accepted and no settings or permissions are checked, unlike Bitbucket,
        // which requires repository admin permission to enable or disable a hook.
        enabledHooks.add(repository.getId() + ":" + hookKey);
        return () -> true;
    }

    @Override
    public RepositoryHook disable(Repository repository, String hookKey) {
        enabledHooks.remove(repository.getId() + ":" + hookKey);
        return () -> false;
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return new PluginSettings() {
            public Object get(String key) {
                return settings.get(key);
            }

            public Object put(String key, Object value) {
                return value == null ? settings.remove(key) : settings.put(key, value);
            }
        };
    }

    public static class HostUser implements ApplicationUser {
        private final int id;
        private final String name;
        private final String displayName;
        private final String emailAddress;

        HostUser(int id, String name, String displayName, String emailAddress) {
            this.id = id;
            this.name = name;
            this.displayName = displayName;
            this.emailAddress = emailAddress;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public String getSlug() {
            return name.toLowerCase();
        }
    }

    public static class HostProject implements Project {
        private final int id;
        private final String key;
        private final String name;

        HostProject(int id, String key, String name) {
            this.id = id;
            this.key = key;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }
    }

    public static class HostRepository implements Repository {
        private final int id;
        private final String slug;
        private final String name;
        private final HostProject project;

        HostRepository(int id, String slug, String name, HostProject project) {
            this.id = id;
            this.slug = slug;
            this.name = name;
            this.project = project;
        }

        public int getId() {
            return id;
        }

        public String getSlug() {
            return slug;
        }

        public String getName() {
            return name;
        }

        public Project getProject() {
            return project;
        }
    }

    public static class HostRef implements Branch, PullRequestRef {
        private final String id;
        private final String displayId;
        private final String latestCommit;
        private final Repository repository;

        HostRef(String id, String displayId, String latestCommit, Repository repository) {
            this.id = id;
            this.displayId = displayId;
            this.latestCommit = latestCommit;
            this.repository = repository;
        }

        public String getId() {
            return id;
        }

        public String getDisplayId() {
            return displayId;
        }

        public String getLatestCommit() {
            return latestCommit;
        }

        public Repository getRepository() {
            return repository;
        }
    }
}
