/*
 * Public-field holder of a project's id, key and name.
 */
package models;

public class ProjectDto {
    public int id;
    public String key;
    public String name;
}
