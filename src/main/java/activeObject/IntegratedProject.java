/*
 * Active Objects row marking a Bitbucket project, by id, as integrated, with a flag for whether
 * all its repositories are included.
 */
package activeObject;

import net.java.ao.Entity;

public interface IntegratedProject extends Entity {
    int getProjectId();

    void setProjectId(int projectId);

    boolean getAllRepositoriesIncluded();

    void setAllRepositoriesIncluded(boolean allRepositoriesIncluded);
}
