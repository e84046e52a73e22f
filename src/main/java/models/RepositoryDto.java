/*
 * Public-field holder of a repository with its project, default branch and owner.
 */
package models;

public class RepositoryDto {
    public int id;
    public String slug;
    public String name;
    public String fullName;
    public ProjectDto project;
    public String defaultBranch;
    public ActorDto owner;
}
