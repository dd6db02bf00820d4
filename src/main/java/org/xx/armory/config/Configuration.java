package org.xx.armory.config;

import java.util.ResourceBundle;

public final class Configuration {
    private final ResourceBundle app;

    Configuration(ResourceBundle app) {
        this.app = app;
    }

    /**
     * @return The application settings, such as {@code ofs.url}.
     */
    public ResourceBundle getApp() {
        return app;
    }
}
