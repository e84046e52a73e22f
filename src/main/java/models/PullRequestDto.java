/*
 * Public-field holder of a pull request's id, title, and source and target refs.
 */
package models;

public class PullRequestDto {
    public long id;
    public String title;
    public RefDto fromRef;
    public RefDto toRef;
}
