package models;

public class PullRequestDto {
    public long id;
    public String title;
    public String state;
    public RefDto fromRef;
    public RefDto toRef;
}
