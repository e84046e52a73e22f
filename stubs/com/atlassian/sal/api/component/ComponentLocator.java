// Stand-in for the host's SAL API: the host sets the locator, the plugin looks its services up.
package com.atlassian.sal.api.component;

public abstract class ComponentLocator {
    private static ComponentLocator componentLocator;

    public static void setComponentLocator(ComponentLocator loc) {
        componentLocator = loc;
    }

    public static <T> T getComponent(Class<T> iface) {
        return componentLocator.getComponentInternal(iface);
    }

    protected abstract <T> T getComponentInternal(Class<T> iface);
}
