/*
 * Joins Bitbucket projects with the IntegratedProject rows kept in Active Objects, which mark a
 * project as integrated and record whether all its repositories are included. Lookup methods wrap
 * each project in ExtendedProject together with its row, or with null. The add, remove and update
 * methods change rows by PROJECT_ID. A background migration creates rows for projects whose
 * repositories already have the plugin's hook enabled, and publishes its progress through two
 * volatile fields that other threads poll.
 */
package Manager;

import activeObject.IntegratedProject;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.sal.api.component.ComponentLocator;

import java.util.ArrayList;
import java.util.List;

import models.ExtendedProject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectServiceManager {
    private static final Logger logger = LoggerFactory.getLogger(ProjectServiceManager.class);

    /**
     * Volatile so that request threads see the migration thread's writes without locking. It is
     * set true before the thread starts, so a check right after the call already sees the
     * migration running.
     */
    private static volatile boolean migrationRunning = false;
    /**
     * Progress text such as "3 of 10 projects checked.", reset to "" when the migration ends.
     */
    private static volatile String migrationStatusMessage = "";

    public static List<ExtendedProject> getAllProjects() {
        List<ExtendedProject> result = new ArrayList<>();
        // Each key triggers a second project lookup in getProjectByKey, plus an IntegratedProject
        // query when the project exists.
        for (String key : projectService().findAllKeys()) {
            result.add(getProjectByKey(key));
        }
        return result;
    }

    public static List<ExtendedProject> getIntegratedProjects() {
        List<ExtendedProject> result = new ArrayList<>();
        for (IntegratedProject integratedProject : activeObjects().find(IntegratedProject.class, Query.select())) {
            // Rows whose project no longer exists are skipped, not deleted.
            Project project = projectService().getById(integratedProject.getProjectId());
            if (project != null) {
                result.add(new ExtendedProject(project, integratedProject));
            }
        }
        return result;
    }

    /**
     * @return the project with its integration; an unknown key gives one without project and integration
     */
    public static ExtendedProject getProjectByKey(String key) {
        Project project = projectService().getByKey(key);
        // With an unknown key the wrapper holds two nulls, and getId, getKey and getName on it
        // throw NullPointerException.
        return new ExtendedProject(project, project == null ? null : findIntegratedProject(project.getId()));
    }

    /**
     * @param parts the request path /{KEY} split on "/"
     */
    public static ExtendedProject getProjectFromPath(String[] parts) {
        // parts[0] is the empty piece before the leading '/', so the key is parts[1].
        return parts.length < 2 ? new ExtendedProject(null, null) : getProjectByKey(parts[1]);
    }

    public static void addIntegratedProject(int projectId, boolean allRepositoriesIncluded) {
        // Creates a row without looking for an existing one. With duplicate rows,
        // findIntegratedProject returns the first one found and removeIntegratedProject deletes
        // them all.
        activeObjects().create(IntegratedProject.class, new DBParam("PROJECT_ID", projectId), new DBParam("ALL_REPOSITORIES_INCLUDED", allRepositoriesIncluded));
    }

    public static void removeIntegratedProject(int projectId) {
        activeObjects().deleteWithSQL(IntegratedProject.class, "PROJECT_ID = ?", projectId);
    }

    public static void updateIncludeAllReposIndication(int projectId, boolean allRepositoriesIncluded) {
        IntegratedProject integratedProject = findIntegratedProject(projectId);
        // A project that has no row is left as it is; no row is created here.
        if (integratedProject != null) {
            integratedProject.setAllRepositoriesIncluded(allRepositoriesIncluded);
            integratedProject.save();
        }
    }

    /**
     * On a thread of its own, integrates each project that has a repository with the plugin's hook enabled.
     */
    public static void migrateToProjectBasedIntegration() {
        // The flag is set on the calling thread, so it is already true when this method returns.
        // Another call during a run starts a second thread.
        migrationRunning = true;
        new Thread(() -> {
            try {
                List<ExtendedProject> projects = getAllProjects();
                int checked = 0;
                for (ExtendedProject project : projects) {
                    // Projects that already have a row are skipped, and new rows are added with
                    // allRepositoriesIncluded false.
                    if (project.getIntegratedProject() == null
                            && !RepositoryServiceManager.getIntegratedProjectRepositories(project.getId()).isEmpty()) {
                        addIntegratedProject(project.getId(), false);
                    }
                    checked++;
                    migrationStatusMessage = checked + " of " + projects.size() + " projects checked.";
                }
            } catch (Exception ex) {
                logger.error("Migration to project based integration failed.", ex);
            } finally {
                // Runs even after an error, so isMigrationRunning returns to false and the message
                // is cleared.
                migrationRunning = false;
                migrationStatusMessage = "";
            }
        }, "lorlerix-migration").start();
    }

    public static boolean isMigrationRunning() {
        return migrationRunning;
    }

    public static String getMigrationStatusMessage() {
        return migrationStatusMessage;
    }

    private static IntegratedProject findIntegratedProject(int projectId) {
        IntegratedProject[] found = activeObjects().find(IntegratedProject.class, Query.select().where("PROJECT_ID = ?", projectId));
        // With several rows for one project, only the first found is used.
        return found.length == 0 ? null : found[0];
    }

    private static ProjectService projectService() {
        return ComponentLocator.getComponent(ProjectService.class);
    }

    private static ActiveObjects activeObjects() {
        return ComponentLocator.getComponent(ActiveObjects.class);
    }
}
