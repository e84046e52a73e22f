/*
 * Reads and writes the plugin's settings as strings in the global PluginSettings, each under a
 * fixed prefix plus its own name. A fresh settings object is fetched on every call, so the class
 * holds no state of its own.
 */
package Manager;

import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

/**
 * The plugin's configuration, kept in the global plugin settings.
 */
public class PluginConfigurationManager {
    /**
     * Keeps these keys apart from other entries in the shared global settings.
     */
    private static final String PREFIX = "com.lorlerix.bitbucket.plugin.";

    public String getActivationKey() {
        return get("activationKey");
    }

    public void setActivationKey(String activationKey) {
        put("activationKey", activationKey);
    }

    public String getWebhookUrl() {
        return get("webhookUrl");
    }

    public void setWebhookUrl(String webhookUrl) {
        put("webhookUrl", webhookUrl);
    }

    public void setLorlerixOrgToken(String orgToken) {
        put("orgToken", orgToken);
    }

    public void setPersonalAccessToken(String personalAccessToken) {
        put("personalAccessToken", personalAccessToken);
    }

    /**
     * @return null until it is set
     */
    public Boolean isAllProjects() {
        String allProjects = get("allProjects");
        // Boolean.valueOf treats anything but "true", in any case, as false.
        return allProjects == null ? null : Boolean.valueOf(allProjects);
    }

    public void setAllProjects(boolean allProjects) {
        put("allProjects", String.valueOf(allProjects));
    }

    private String get(String key) {
        // The cast assumes the value under this key is a String, which put always stores.
        return (String) settings().get(PREFIX + key);
    }

    private void put(String key, String value) {
        settings().put(PREFIX + key, value);
    }

    private PluginSettings settings() {
        return ComponentLocator.getComponent(PluginSettingsFactory.class).createGlobalSettings();
    }
}
