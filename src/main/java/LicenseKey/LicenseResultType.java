/*
 * Outcome of parsing an activation key: SUCCESS only when all five fields are present.
 */
package LicenseKey;

public enum LicenseResultType {
    SUCCESS, FAILED
}
