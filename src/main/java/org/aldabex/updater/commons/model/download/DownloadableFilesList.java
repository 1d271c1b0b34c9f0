package org.aldabex.updater.commons.model.download;

import java.net.MalformedURLException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.aldabex.updater.commons.model.FileData;

/**
 * The download manifest, read from and written to the "files_list" key.
 */
public class DownloadableFilesList {

    /**
     * A list of {@link DownloadableFileData}s
     */
    private final List<DownloadableFileData> downloadableFiles;

    /**
     * Creates a new instance of {@link DownloadableFilesList}
     *
     * @param downloadableFiles a list of DownloadableFileData
     */
    public DownloadableFilesList(List<DownloadableFileData> downloadableFiles) {
        // A null list fails here with a NullPointerException. The field is a view of the caller's
        // list, not a copy.
        this.downloadableFiles = Collections.unmodifiableList(downloadableFiles);
    }

    /**
     * Use this if you load the {@link DownloadableFilesList} from a json.
     *
     * @param jsonObject the json object that contains the data
     *
     * @throws MalformedURLException Invalid format of the urls.
     */
    public DownloadableFilesList(JsonObject jsonObject) throws MalformedURLException {
        this.downloadableFiles = Collections.unmodifiableList(constructDownloadableFilesList(jsonObject.getJsonArray("files_list")));
    }

    /**
     * Keeps the array order. One entry with a bad URL aborts the whole list with
     * MalformedURLException.
     */
    private static List<DownloadableFileData> constructDownloadableFilesList(JsonArray jsonArray) throws MalformedURLException {
        final List<DownloadableFileData> downloadableFiles = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            downloadableFiles.add(i, new DownloadableFileData(jsonArray.getJsonObject(i)));
        }
        return downloadableFiles;
    }

    /**
     * Returns a list of {@link DownloadableFileData}s
     *
     * @return a list of {@link DownloadableFileData}s
     */
    public List<DownloadableFileData> getDownloadableFiles() {
        return downloadableFiles;
    }

    /**
     * Sum of the declared sizes, e.g. files of 100, 250 and 0 bytes give 350. An empty list gives
     * 0.
     */
    public long getDownloadableFilesTotalSize() {
        return downloadableFiles.stream().mapToLong(DownloadableFileData::getSize).sum();
    }

    /**
     * the number of {@link DownloadableFileData}s in this list
     *
     * @return the number of {@link DownloadableFileData}s
     */
    public int size() {
        return downloadableFiles.size();
    }

    /**
     * Checks if in this list is a equal {@link DownloadableFileData} to the specified {@link FileData}
     *
     * @param fileData the {@link FileData} to compare with
     *
     * @return true if a equal {@link DownloadableFileData} exists in this list
     *
     * @see FileData#isEqual(FileData)
     */
    public boolean hasEqualFileData(FileData fileData) {
        // Equality is whatever FileData.isEqual decides, called on the argument with each entry.
        // An empty list always gives false.
        return downloadableFiles.stream().anyMatch(fileData::isEqual);
    }

    /**
     * Checks if in this list no equal {@link DownloadableFileData} to the specified {@link FileData} exists.
     *
     * @param fileData the {@link FileData} to compare with
     *
     * @return true if no equal {@link DownloadableFileData} exists in this list
     *
     * @see FileData#isEqual(FileData)
     */
    public boolean hasNoEqualFileData(FileData fileData) {
        return !hasEqualFileData(fileData);
    }

    /**
     * True when no entry has the same path, whatever the size or hashes. Path.equals does not
     * normalize, so "a/b" and "a/./b" count as different.
     */
    public boolean hasMissingPath(FileData fileData) {
        final Path path = fileData.getPath();
        return downloadableFiles.stream().map(DownloadableFileData::getPath).noneMatch(path::equals);
    }

    /**
     * Get the json representation of this {@link DownloadableFilesList}.
     *
     * @param jsonBuilderFactory the json builder factory to use to build the json object
     *
     * @return an object builder that contains all data from this instance
     */
    public JsonObjectBuilder toJsonObject(JsonBuilderFactory jsonBuilderFactory) {
        final JsonArrayBuilder files = jsonBuilderFactory.createArrayBuilder();
        for (DownloadableFileData downloadableFile : this.downloadableFiles) {
            files.add(downloadableFile.toJsonObject(jsonBuilderFactory));
        }
        // The only key written is "files_list", the one the JSON constructor expects.
        return jsonBuilderFactory.createObjectBuilder().add("files_list", files);
    }
}
