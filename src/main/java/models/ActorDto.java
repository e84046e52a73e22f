/*
 * Public-field holder of a user's id, names, email and slug.
 */
package models;

public class ActorDto {
    public int id;
    public String name;
    public String displayName;
    public String emailAddress;
    public String slug;
}
