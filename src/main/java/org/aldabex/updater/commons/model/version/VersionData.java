/*
 * Holds one published version: its version string, download URL and release label, read from a
 * JSON object and written back to one. The label is compared without regard to case to tell live
 * and test releases apart, and the default "none" label is left out when the object is written.
 */
package org.aldabex.updater.commons.model.version;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Objects;

import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class VersionData {
    public static final String RELEASE_LIVE = "live";
    public static final String RELEASE_TEST = "test";
    public static final String RELEASE_NONE = "none";

    private final String version;
    private final URL url;
    private final String release;

    public VersionData(String version, URL url, String release) {
        Objects.requireNonNull(version);
        Objects.requireNonNull(url);
        Objects.requireNonNull(release);

        this.version = version;
        this.url = url;
        this.release = release;
    }

    /**
     * A missing "release" key becomes RELEASE_NONE, while "version" and "url" are required,
     * because getString without a default throws when the key is absent.
     */
    public VersionData(JsonObject jsonObject) throws MalformedURLException {
        this.version = jsonObject.getString("version");
        this.url = URI.create(jsonObject.getString("url")).toURL();
        this.release = jsonObject.getString("release", RELEASE_NONE);
    }

    public String getVersion() {
        return version;
    }

    public URL getUrl() {
        return url;
    }

    public String getRelease() {
        return release;
    }

    public boolean isLiveRelease() {
        return RELEASE_LIVE.equalsIgnoreCase(release);
    }

    public boolean isTestRelease() {
        return RELEASE_TEST.equalsIgnoreCase(release);
    }

    public JsonObjectBuilder toJsonObject(JsonBuilderFactory jsonBuilderFactory) {
        // This is an exact, case-sensitive match, so only lowercase "none" drops the key: an
        // object read without "release" is written back without it, but a label of "NONE" is
        // written out as is.
        if (RELEASE_NONE.equals(release)) {
            return jsonBuilderFactory.createObjectBuilder()
                    .add("version", version)
                    .add("url", url.toString());
        }

        return jsonBuilderFactory.createObjectBuilder()
                .add("version", version)
                .add("url", url.toString())
                .add("release", release);
    }
}
