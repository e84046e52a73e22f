/*
 * Public-field holder of a ref, with its repository as a plain string.
 */
package models;

public class RefDto {
    public String id;
    public String displayId;
    public String latestCommit;
    public String repository;
}
