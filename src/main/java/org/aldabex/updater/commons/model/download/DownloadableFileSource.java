package org.aldabex.updater.commons.model.download;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Objects;

import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.aldabex.updater.commons.util.Util;

/**
 * One download location for a file: a URL, a size (0 if unknown) and a type. The type falls back
 * to "raw" when the JSON has none.
 */
public class DownloadableFileSource {

    private static final System.Logger LOGGER = System.getLogger(DownloadableFileSource.class.getName());
    private static final String TYPE_RAW = "raw";
    /**
     * The web download url
     */
    private final URL url;

    /**
     * The size of the file (0 if unknown)
     */
    private final long size;

    /**
     * The type of file
     */
    private final String type;

    /**
     * Use this if you want to create a new {@link DownloadableFileSource} that not yet exists.
     *
     * @param url  The web download url
     * @param size The size of the file (0 if unknown)
     * @param type The type of file.
     */
    public DownloadableFileSource(URL url, long size, String type) {
        Objects.requireNonNull(url);
        Objects.requireNonNull(type);
        this.url = url;
        this.size = size;
        this.type = type;
    }

    /**
     * Use this if you load the {@link DownloadableFileSource} from a json file.
     *
     * @param jsonObject a json object.
     *
     * @throws MalformedURLException Invalid format of the url.
     */
    public DownloadableFileSource(JsonObject jsonObject) throws MalformedURLException {
        String url = jsonObject.getString("url");
        if (!Util.getRegistryRoot().getBoolean("USE_HTTPS", true)) {
            url = url.replaceFirst("^https:", "http:");
        }

        // URI.create throws IllegalArgumentException for bad syntax. toURL throws
        // MalformedURLException when no handler exists for the scheme.
        this.url = URI.create(url).toURL();
        // longValueExact throws ArithmeticException for a fractional size or one outside the long
        // range. A missing "size" key gives null and a NullPointerException.
        this.size = jsonObject.getJsonNumber("size").longValueExact();
        this.type = jsonObject.getString("type", TYPE_RAW);
    }

    /**
     * Return the web download url
     *
     * @return the web download url
     */
    public URL getUrl() {
        return url;
    }

    /**
     * Returns the size of the file (0 if unknown)
     *
     * @return the size of the file (0 if unknown)
     */
    public long getSize() {
        return size;
    }

    /**
     * Returns the type of file
     *
     * @return the type of file
     */
    public String getType() {
        return type;
    }

    /**
     * Checks if the downloadable source is a "Raw" download.
     *
     * @return true if it is a "Raw" download.
     */
    public boolean isRawType() {
        // The match ignores case, so "RAW" and "Raw" count as raw too.
        return TYPE_RAW.equalsIgnoreCase(type);
    }

    /**
     * Get the json representation of this {@link DownloadableFileSource}.
     *
     * @param jsonBuilderFactory the json builder factory to use to build the json object
     *
     * @return an object builder that contains all data from this instance
     */
    public JsonObjectBuilder toJsonObject(JsonBuilderFactory jsonBuilderFactory) {
        // The type is always written, even when it is "raw", so a re-read gives the same value.
        return jsonBuilderFactory.createObjectBuilder()
                .add("url", url.toString())
                .add("size", size)
                .add("type", type);
    }
}
