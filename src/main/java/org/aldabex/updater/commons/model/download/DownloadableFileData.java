package org.aldabex.updater.commons.model.download;

import java.net.MalformedURLException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.aldabex.updater.commons.model.FileData;
import org.aldabex.updater.commons.model.HashHolder;

/**
 * A FileData that also lists where the file can be downloaded from. toJsonObject writes the
 * sources under "sources", the key the JSON constructor reads them back from.
 */
public class DownloadableFileData extends FileData {

    /**
     * a list with download {@link DownloadableFileSource}s
     */
    private final List<DownloadableFileSource> sources;

    /**
     * Use this if you want to create a new {@link DownloadableFileData} that not yet exists.
     *
     * @param path    the path
     * @param size    the size
     * @param hashes  a List of {@link HashHolder}
     * @param sources a list of DownloadableFileSource
     */
    public DownloadableFileData(Path path, long size, List<HashHolder> hashes, List<DownloadableFileSource> sources) {
        super(path, size, hashes);
        // A null list is rejected here. The field is an unmodifiable view of the caller's list, so
        // changes the caller makes later still show through.
        Objects.requireNonNull(sources);
        this.sources = Collections.unmodifiableList(sources);
    }

    /**
     * Use this if you load the {@link DownloadableFileData} from a json file.
     *
     * @param jsonObject a json object
     *
     * @throws MalformedURLException Invalid format of the url.
     */
    public DownloadableFileData(JsonObject jsonObject) throws MalformedURLException {
        super(jsonObject);
        this.sources = Collections.unmodifiableList(constructSources(jsonObject.getJsonArray("sources")));
    }

    /**
     * Keeps the JSON array order. A missing "sources" key gives a null array here and fails with a
     * NullPointerException.
     */
    private static List<DownloadableFileSource> constructSources(JsonArray jsonArray) throws MalformedURLException {
        final List<DownloadableFileSource> sources = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            sources.add(i, new DownloadableFileSource(jsonArray.getJsonObject(i)));
        }
        return sources;
    }

    /**
     * Returns a list of {@link DownloadableFileSource}s
     *
     * @return a list of {@link DownloadableFileSource}s
     */
    public List<DownloadableFileSource> getSources() {
        return sources;
    }

    /**
     * Get the json representation of this {@link FileData}.
     *
     * @param jsonBuilderFactory the json builder factory to use to build the json object
     *
     * @return an object builder that contains all data from this instance
     */
    @Override
    public JsonObjectBuilder toJsonObject(JsonBuilderFactory jsonBuilderFactory) {
        final JsonArrayBuilder sources = jsonBuilderFactory.createArrayBuilder();
        for (DownloadableFileSource fileSource : this.sources) {
            sources.add(fileSource.toJsonObject(jsonBuilderFactory));
        }
        // The parent's fields are written first and "sources" is added to the same builder, so the
        // result reads back through the JSON constructor.
        return super.toJsonObject(jsonBuilderFactory).add("sources", sources);
    }
}
