/*
 * Supplies theme settings from /themes/<theme>/theme.properties, where the theme name comes from
 * AppConfig. getProperty lets any key present in AppConfig override the theme file, and loads the
 * theme file lazily on the first lookup it has to answer itself.
 */
package org.aldabex.updater.ui.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ThemeConfig {

    /**
     * Built at class initialisation, so AppConfig.initProperties must have run first, and the
     * theme chosen then stays fixed.
     */
    private static final InputStream THEME_CONFIG = ThemeConfig.class.getResourceAsStream("/themes/" + AppConfig.getCurrentTheme() + "/theme.properties");

    private static Properties PROPERTIES;

    private ThemeConfig() {
    }

    private static Properties initProperties() {
        PROPERTIES = new Properties();
        // try-with-resources closes the stream after loading, so it can be read once; the null
        // check in getProperty keeps this to a single call.
        try (THEME_CONFIG) {
            PROPERTIES.load(THEME_CONFIG);
        } catch (IOException e) {
            throw new InternalError(e);
        }
        return PROPERTIES;
    }

    private static String getProperty(String key, String defaultValue) {
        if (AppConfig.hasProperty(key)) {
            return AppConfig.getProperty(key, defaultValue);
        }
        if (PROPERTIES == null) {
            PROPERTIES = initProperties();
        }
        return PROPERTIES.getProperty(key, defaultValue);
    }

    public static boolean useResizableUI() {
        return Boolean.parseBoolean(getProperty("UseResizableUI", "true"));
    }

    public static boolean useTransparentStage() {
        return Boolean.parseBoolean(getProperty("UseTransparentStage", "false"));
    }

    public static String getTitle() {
        return getProperty("Title", "Auto Updater");
    }

    public static String getCopyright() {
        return getProperty("Copyright", "Copyright (c) 2018 - Northwind. All rights reserved.");
    }
}
