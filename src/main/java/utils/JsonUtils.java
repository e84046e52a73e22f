/*
 * Builds the installation_repositories event object that reports repositories added to or removed
 * from the integration. Each ExtendedRepository is unwrapped and converted by ConvertUtils into a
 * repository DTO owned by the given user. The list goes under the caller's property name, and the
 * same user also goes under actor.
 */
package utils;

import Manager.BranchServiceManager;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import models.ExtendedRepository;

public class JsonUtils {
    /**
     * Builds the installation_repositories payload: the actor and, under propertyName, the repositories.
     */
    public static JsonObject getAddedOrRemovedRepositoriesToJson(String propertyName, List<ExtendedRepository> repositories, ApplicationUser user, boolean withDefaultBranch) {
        // A default Gson leaves out null fields, so a null defaultBranch or a null owner does not
        // appear in the JSON.
        Gson gson = new Gson();
        JsonArray repositoriesJson = new JsonArray();
        for (ExtendedRepository extendedRepository : repositories) {
            Repository repository = extendedRepository.getRepository();
            // The default branch is looked up only when withDefaultBranch is set; otherwise null
            // is passed, so no branch lookup is made.
            repositoriesJson.add(gson.toJsonTree(ConvertUtils.convertToRepositoryDto(repository,
                    withDefaultBranch ? BranchServiceManager.getDefaultBranch(repository) : null, user)));
        }
        JsonObject result = new JsonObject();
        result.addProperty("eventKey", "installation_repositories");
        result.add("actor", gson.toJsonTree(ConvertUtils.convertToActorDto(user)));
        // propertyName is the key that PluginJobsTest reads back, such as repositories_added or
        // repositories_removed. An empty list still writes an empty array.
        result.add(propertyName, repositoriesJson);
        return result;
    }
}
