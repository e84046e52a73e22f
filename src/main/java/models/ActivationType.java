/*
 * Outcomes of checking an activation key, each with its message text. The two connection failures
 * tell apart which remote end could not be reached.
 */
package models;

public enum ActivationType {
    VALID("The plugin is activated."),
    INVALID("The activation key is invalid."),
    CONNECTION_FAILED_APP("Could not connect to the application to validate the activation key."),
    CONNECTION_FAILED_INTERCEPTOR("Could not connect to the webhook interceptor.");

    private final String message;

    ActivationType(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
