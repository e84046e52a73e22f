/*
 * Public-field holder of one ref change: the ref, its old and new hashes, and the change type.
 */
package models;

public class ChangeDto {
    public RefDto ref;
    public String fromHash;
    public String toHash;
    public String type;
}
