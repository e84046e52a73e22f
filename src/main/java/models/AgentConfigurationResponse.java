/*
 * Wraps a string-to-string configuration map that has a getter but no setter.
 */
package models;

import java.util.Map;

public class AgentConfigurationResponse {
    private Map<String, String> configuration;

    public Map<String, String> getConfiguration() {
        return configuration;
    }
}
