/*
 * Severity levels in rising order; sorting by severity relies on this declaration order.
 */
package models;

public enum SeverityType {
    LOW, MEDIUM, HIGH, CRITICAL
}
