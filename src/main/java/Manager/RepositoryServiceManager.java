/*
 * Finds repositories from request paths and by project, and picks out the integrated ones: those
 * with the plugin's hook enabled. ExtendedRepository.isChecked makes one hook lookup per
 * repository for that check. getIntegratedRepositories repeats this for every integrated project
 * that ProjectServiceManager returns.
 */
package Manager;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.sal.api.component.ComponentLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import models.ExtendedProject;
import models.ExtendedRepository;

public class RepositoryServiceManager {
    /**
     * @param pathInfo /{KEY}/{slug}/...
     * @return the repository, or null when the path or the repository doesn't exist
     */
    public static Repository getRepoFromPath(String pathInfo) {
        return pathInfo == null ? null : getRepoFromPath(pathInfo.split("/"));
    }

    public static Repository getRepoFromPath(String[] parts) {
        // '/PRJ/repo' splits into ['', 'PRJ', 'repo'], so three pieces are needed before parts[1]
        // is the project key and parts[2] the slug.
        if (parts.length < 3) {
            return null;
        }
        return ComponentLocator.getComponent(RepositoryService.class).getBySlug(parts[1], parts[2]);
    }

    public static String getFullRepoName(Repository repository) {
        // Gives "PRJ/repo" from the project key and the slug; a null repository gives "".
        return repository == null ? "" : repository.getProject().getKey() + "/" + repository.getSlug();
    }

    public static String getExtendFullRepoName(Repository repository, String projectName) {
        // Unlike getFullRepoName, this uses the repository's display name, not its slug, after the
        // given project name, so the two forms can differ.
        return projectName + "/" + repository.getName();
    }

    public static List<ExtendedRepository> getAllProjectRepositories(int projectId) {
        List<ExtendedRepository> result = new ArrayList<>();
        ComponentLocator.getComponent(RepositoryService.class)
                .findByProjectId(projectId, new PageRequestImpl(0, PageRequest.MAX_PAGE_LIMIT))
                .getValues().forEach(repository -> result.add(new ExtendedRepository(repository)));
        return result;
    }

    public static List<ExtendedRepository> getIntegratedProjectRepositories(int projectId) {
        return getAllProjectRepositories(projectId).stream().filter(ExtendedRepository::isChecked).collect(Collectors.toList());
    }

    public static List<ExtendedRepository> getIntegratedRepositories() {
        List<ExtendedRepository> result = new ArrayList<>();
        for (ExtendedProject project : ProjectServiceManager.getIntegratedProjects()) {
            result.addAll(getIntegratedProjectRepositories(project.getId()));
        }
        return result;
    }
}
