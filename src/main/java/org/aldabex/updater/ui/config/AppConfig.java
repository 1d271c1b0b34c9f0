/*
 * Holds the updater's settings in one shared static Properties map, filled from the bundled
 * app.properties by initProperties. Every typed getter goes through getProperty, which prefers the
 * file value, then a JVM system property named with the L2AUAC prefix, then a hard-coded default.
 * initProperties must run before any getter or setProperty, because those read PROPERTIES
 * directly; only hasProperty copes with the unloaded state. setProperty changes the same map at
 * run time, so later getter calls see the new value. Numeric getters parse on every call and throw
 * NumberFormatException on malformed text.
 */
package org.aldabex.updater.ui.config;

import java.io.IOException;
import java.io.InputStream;
import java.lang.System.Logger.Level;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Properties;

import javax.naming.NamingException;

import org.aldabex.updater.commons.util.Util;

public final class AppConfig {

    private static final System.Logger LOGGER = System.getLogger(AppConfig.class.getName());
    /**
     * Prepended to a key to form the fallback system property name, e.g. CurrentTheme is also
     * looked up as -DL2AUACCurrentTheme.
     */
    private static final String SYSTEM_PROPERTY_PREFIX = "L2AUAC";
    /**
     * Opened once when the class initialises; if the resource is absent this is null and the load
     * call throws.
     */
    private static final InputStream APP_CONFIG = AppConfig.class.getResourceAsStream("/app.properties");

    private static Properties PROPERTIES;

    private AppConfig() {
    }

    public static Properties initProperties() {
        PROPERTIES = new Properties();

        try {
            PROPERTIES.load(APP_CONFIG);
        } catch (IOException e) {
            // Rethrown unchecked, so callers need no checked handling yet a failed load is never
            // silently ignored.
            throw new InternalError(e);
        }
        return PROPERTIES;
    }

    static String getProperty(String key, String defaultValue) {
        // The system property lookup is evaluated first and only used as the default, so a key in
        // app.properties always beats both the system property and defaultValue.
        return PROPERTIES.getProperty(key, System.getProperty(SYSTEM_PROPERTY_PREFIX + key, defaultValue));
    }

    static boolean hasProperty(String key) {
        // Null-safe so ThemeConfig can ask before initProperties has run; it then reports false.
        return PROPERTIES != null && PROPERTIES.containsKey(key);
    }

    /**
     * Returns the key's previous value, or null if it had none.
     */
    public static Object setProperty(String key, String value) {
        return PROPERTIES.setProperty(key, value);
    }

    public static String getCurrentTheme() {
        return getProperty("CurrentTheme", "default");
    }

    public static URL getManifestURL(boolean useHttps) throws IllegalArgumentException {
        // With no default, a ManifestURL missing from both the file and system properties makes
        // the replace call below throw NullPointerException.
        final String rawManifestUrl = getProperty("ManifestURL", null);

        final String manifestUrl;
        if (useHttps) {
            manifestUrl = rawManifestUrl.replace("PROTOCOL", "https");
        } else {
            manifestUrl = rawManifestUrl.replace("PROTOCOL", "http");
        }

        // Several comma-separated candidates may be given; the first one that parses wins.
        for (String urlCandidate : manifestUrl.split(",")) {
            try {
                return Util.parseURL(urlCandidate);
            } catch (NullPointerException | NamingException | MalformedURLException e) {
                LOGGER.log(Level.WARNING, "Failed to parse manifest url from string: {}", urlCandidate, e);
            }
        }

        // Reached only when every candidate failed to parse; the message shows the list after
        // substitution.
        throw new IllegalArgumentException("Invalid ManifestURL specified: " + manifestUrl);
    }

    public static boolean deleteSettingFileOnFullCheck() {
        return Boolean.parseBoolean(getProperty("DeleteSettingFilesOnFullCheck", "false"));
    }

    public static String getDeleteSettingFilesList() {
        return getProperty("DeleteSettingFileList", "");
    }

    public static boolean enableFileGuard() {
        return Boolean.parseBoolean(getProperty("EnableFileGuard", "false"));
    }

    public static String getFileGuardFileList() {
        // No default: returns null when the key is unset.
        return getProperty("FileGuardFileList", null);
    }

    public static Path getLaunchPath() {
        return Paths.get(getProperty("LaunchPath", "."));
    }

    public static boolean autoStartUpdate() {
        return Boolean.parseBoolean(getProperty("AutoStartUpdate", "true"));
    }

    public static long getForceFullCheckTime() {
        return Long.parseLong(getProperty("ForceFullCheckTime", "0"));
    }

    public static Path getSystemFolderPath() {
        return Paths.get(getProperty("SystemFolderPath", "system"));
    }

    public static String getL2ExeName() {
        return getProperty("L2ExeName", "L2.exe");
    }

    public static boolean getMultilangEnabled() {
        return Boolean.parseBoolean(getProperty("MultiLangEnabled", "false"));
    }

    public static int getCloseLauncherIntervalAfterExecutableLaunch() {
        return Integer.parseInt(getProperty("CloseLauncherIntervalAfterExecutableLaunch", "2000"));
    }

    public static String getWelcomeMessage() {
        return getProperty("WelcomeMessage", "Welcome to Northwind's Auto Updater!");
    }

    public static int getJsonTimeout() {
        return Integer.parseInt(getProperty("JsonTimeout", "15000"));
    }

    public static Duration fetchVersionListInterval() {
        // Read as int milliseconds; the default 300000 is five minutes, and values above
        // Integer.MAX_VALUE fail to parse.
        return Duration.ofMillis(Integer.parseInt(getProperty("FetchVersionListInterval", "300000")));
    }

    public static int getCheckFilesTaskDownloadFileRetryAmount() {
        return Integer.parseInt(getProperty("CheckFilesTaskDownloadFileMaxRetry", "10"));
    }

    public static int getFutureDownloadableFilesOpenedConnectionsMaxPoolSize() {
        // Both connection-pool limits default to 0 when unset.
        return Integer.parseInt(getProperty("FutureDownloadableFilesOpenedConnectionsMaxPoolSize", "0"));
    }

    public static int getFutureDownloadableFilesOpenedConnectionsMaxFileSizeSum() {
        return Integer.parseInt(getProperty("FutureDownloadableFilesOpenedConnectionsMaxFileSizeSum", "0"));
    }

    public static boolean threadLocalHttpClients() {
        return Boolean.parseBoolean(getProperty("ThreadLocalHttpClients", "false"));
    }

    public static String loginTokenAPIUrl() {
        // Returns null when unset, unlike most getters here.
        return getProperty("LoginTokenAPIUrl", null);
    }

    public static String getUpdaterVersion() {
        return getProperty("UpdaterVersion", "1.0.0");
    }

    public static boolean useTestVersion() {
        return Boolean.parseBoolean(getProperty("UseTestVersion", "false"));
    }

    public static String getDiscordURL() {
        return getProperty("DiscordURL", "https://discord.com/");
    }

    public static String getUpdaterDownloadLink() {
        return getProperty("UpdaterDownloadLink", "https://google.com/");
    }

    public static String getFacebookURL() {
        return getProperty("FacebookURL", "https://facebook.com/");
    }

    public static String getInstagramURL() {
        return getProperty("InstagramURL", "https://instagram.com/");
    }

    public static String getYoutubeURL() {
        return getProperty("YoutubeURL", "https://youtube.com/");
    }

    public static String getWebsiteURL() {
        return getProperty("WebsiteURL", "https://example.org/");
    }

    public static String getForumURL() {
        return getProperty("ForumURL", "https://example.org/");
    }
}
