/*
 * Pairs a Bitbucket project with its IntegratedProject row, which is null when the project is not
 * integrated.
 */
package models;

import activeObject.IntegratedProject;

import com.atlassian.bitbucket.project.Project;

public class ExtendedProject {
    private final Project project;
    private final IntegratedProject integratedProject;

    public ExtendedProject(Project project, IntegratedProject integratedProject) {
        this.project = project;
        this.integratedProject = integratedProject;
    }

    public Project getProject() {
        return project;
    }

    public int getId() {
        // getId, getKey and getName need a non-null project and throw NullPointerException
        // otherwise.
        return project.getId();
    }

    public String getKey() {
        return project.getKey();
    }

    public String getName() {
        return project.getName();
    }

    public IntegratedProject getIntegratedProject() {
        return integratedProject;
    }

    public Boolean areAllRepositoriesIncluded() {
        // Returns null rather than false when there is no row, so callers can tell "not
        // integrated" from "not all included".
        return integratedProject == null ? null : integratedProject.getAllRepositoriesIncluded();
    }
}
