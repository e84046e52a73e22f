/*
 * Messages for the outcome of saving the configuration, including the two cases where a
 * configuration change or the project migration is already running.
 */
package models;

public enum MessageType {
    SAVED("The configuration was saved."),
    FAILED("The configuration could not be saved."),
    SCANNING("The configuration was saved. The selected repositories are being scanned."),
    CONFIGURATION_IN_PROGRESS("A configuration change is in progress."),
    MIGRATION_IN_PROGRESS("The migration to project based integration is in progress.");

    private final String message;

    MessageType(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
