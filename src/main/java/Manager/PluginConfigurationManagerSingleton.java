/*
 * Shares one PluginConfigurationManager, created eagerly when the class loads.
 */
package Manager;

public class PluginConfigurationManagerSingleton {
    private static final PluginConfigurationManager INSTANCE = new PluginConfigurationManager();

    public static PluginConfigurationManager getInstance() {
        return INSTANCE;
    }
}
