package org.xx.armory.config;

import java.util.ResourceBundle;

/**
 * Holds the configuration, read once from {@code app.properties} on the classpath.
 */
public final class ConfigurationManager {
    private static final Configuration CONFIGURATION = new Configuration(ResourceBundle.getBundle("app"));

    private ConfigurationManager() {
    }

    public static Configuration getConfiguration() {
        return CONFIGURATION;
    }
}
