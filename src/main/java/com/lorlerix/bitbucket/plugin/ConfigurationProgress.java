/*
 * States a configuration change can be in, from none started to done or failed.
 */
package com.lorlerix.bitbucket.plugin;

public enum ConfigurationProgress {
    NONE, IN_PROGRESS, DONE, FAILED
}
