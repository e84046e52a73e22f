/*
 * Turns Bitbucket host objects (users, repositories, ref changes and pull requests) into the plain
 * DTOs in models, which JsonUtils and other callers then serialize. Each method builds a new DTO
 * and copies fields across, and keeps no state. Repository names are always written through
 * RepositoryServiceManager.getFullRepoName. The actor conversion is reused to fill a repository's
 * owner.
 */
package utils;

import Manager.RepositoryServiceManager;

import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestRef;
import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import models.ActorDto;
import models.ChangeDto;
import models.ProjectDto;
import models.PullRequestDto;
import models.RefDto;
import models.RepositoryDto;

public class ConvertUtils {
    /**
     * A null user gives a null actor rather than throwing. This lets a missing user reach the
     * owner field of convertToRepositoryDto, and the actor field of JsonUtils, as null.
     */
    public static ActorDto convertToActorDto(ApplicationUser user) {
        if (user == null) {
            return null;
        }
        ActorDto actor = new ActorDto();
        actor.id = user.getId();
        actor.name = user.getName();
        actor.displayName = user.getDisplayName();
        actor.emailAddress = user.getEmailAddress();
        actor.slug = user.getSlug();
        return actor;
    }

    /**
     * repository and its project are dereferenced, so they must not be null. defaultBranch may be
     * null, as JsonUtils passes when withDefaultBranch is false, and then the DTO's defaultBranch
     * is null. A null user gives a null owner.
     */
    public static RepositoryDto convertToRepositoryDto(Repository repository, Branch defaultBranch, ApplicationUser user) {
        RepositoryDto dto = new RepositoryDto();
        dto.id = repository.getId();
        dto.slug = repository.getSlug();
        dto.name = repository.getName();
        dto.fullName = RepositoryServiceManager.getFullRepoName(repository);
        dto.project = new ProjectDto();
        dto.project.id = repository.getProject().getId();
        dto.project.key = repository.getProject().getKey();
        dto.project.name = repository.getProject().getName();
        dto.defaultBranch = defaultBranch == null ? null : defaultBranch.getDisplayId();
        dto.owner = convertToActorDto(user);
        return dto;
    }

    /**
     * Gives one ChangeDto per RefChange, in the collection's iteration order; an empty collection
     * gives an empty list. The ref's latestCommit is the change's toHash, so for fromHash c0 and
     * toHash c1 the ref points at c1. Every ref gets the same repository name, taken from the
     * argument. type is the enum constant's name, for example UPDATE.
     */
    public static List<ChangeDto> convertToChangesDto(Collection<RefChange> refChanges, Repository repository) {
        List<ChangeDto> changes = new ArrayList<>();
        for (RefChange refChange : refChanges) {
            ChangeDto change = new ChangeDto();
            change.ref = new RefDto();
            change.ref.id = refChange.getRef().getId();
            change.ref.displayId = refChange.getRef().getDisplayId();
            change.ref.latestCommit = refChange.getToHash();
            change.ref.repository = RepositoryServiceManager.getFullRepoName(repository);
            change.fromHash = refChange.getFromHash();
            change.toHash = refChange.getToHash();
            change.type = refChange.getType().name();
            changes.add(change);
        }
        return changes;
    }

    public static PullRequestDto convertToPullRequestDto(PullRequest pullRequest) {
        PullRequestDto dto = new PullRequestDto();
        dto.id = pullRequest.getId();
        dto.title = pullRequest.getTitle();
        // The two refs are converted separately, and each takes its repository name from its own
        // ref's repository, so fromRef and toRef can name different repositories.
        dto.fromRef = convertToRefDto(pullRequest.getFromRef());
        dto.toRef = convertToRefDto(pullRequest.getToRef());
        return dto;
    }

    private static RefDto convertToRefDto(PullRequestRef pullRequestRef) {
        RefDto ref = new RefDto();
        ref.id = pullRequestRef.getId();
        ref.displayId = pullRequestRef.getDisplayId();
        ref.latestCommit = pullRequestRef.getLatestCommit();
        ref.repository = RepositoryServiceManager.getFullRepoName(pullRequestRef.getRepository());
        return ref;
    }
}
