/*
 * Fetches the JSON list of files for one version and parses it into a DownloadableFilesList on the
 * task's worker thread. call() takes the URL from the VersionData and lowers its scheme to http
 * when the USE_HTTPS preference, which FetchVersionListTask writes, is false. It then opens the
 * stream with the configured JSON timeout. The open reader is kept in a field so that cancelled()
 * can close it. failed() logs the error and shows an error alert on the JavaFX application thread.
 */
package org.aldabex.updater.ui.service.tasks;

import static java.util.Objects.requireNonNull;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.time.Duration;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;

import javax.json.Json;
import javax.json.JsonReader;

import org.aldabex.updater.commons.model.download.DownloadableFilesList;
import org.aldabex.updater.commons.model.version.VersionData;
import org.aldabex.updater.commons.util.Util;
import org.aldabex.updater.ui.NetClients;
import org.aldabex.updater.ui.config.AppConfig;

public class FetchDownloadableFilesTask extends Task<DownloadableFilesList> {
    private static final Logger LOGGER = System.getLogger(FetchDownloadableFilesTask.class.getName());
    private final VersionData version;
    /**
     * Set before reading starts, so cancelled() can close a reader that is still blocked; it stays
     * null if the task is cancelled before connecting.
     */
    private JsonReader jsonReader;

    /**
     * Instantiates the task.
     *
     * @param data the version data
     */
    public FetchDownloadableFilesTask(VersionData data) {
        this.version = requireNonNull(data);
    }

    @Override
    protected DownloadableFilesList call() throws Exception {
        LOGGER.log(Level.INFO, "Fetching files list for version: {} from server ...", version.getVersion());
        updateMessage("Fetching files list for version: " + version.getVersion());

        String url = version.getUrl().toString();
        // Fall back to HTTP when the manifest was not fetched over HTTPS.
        if(!Util.getRegistryRoot().getBoolean("USE_HTTPS", true))
            url = url.replaceFirst("^https:", "http:");

        // Try-with-resources closes the reader whether readObject returns or throws; the field
        // keeps the same reader so a cancel can close it first.
        try (final JsonReader reader = (jsonReader = Json.createReader(NetClients.connectInputStreamSync(Util.parseURL(url), "application/json", Duration.ofMillis(AppConfig.getJsonTimeout()))))) {
            return new DownloadableFilesList(reader.readObject());
        }
    }

    @Override
    protected void failed() {
        LOGGER.log(Level.WARNING, "Fetch files list task failed to finish.", getException());
        final Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setHeaderText("Failed to fetch Files List!");
        final Throwable exception = getException();
        // The content text is set only when an exception was recorded; otherwise the alert shows
        // just the header.
        if (exception != null) {
            alert.setContentText(Util.getExceptionMessageAppendable(exception));
        }
        updateMessage("Failed to fetch Files List!");

        alert.show();
    }

    @Override
    public void cancelled() {
        if (jsonReader != null) {
            jsonReader.close();
        }
        LOGGER.log(Level.INFO, "Fetching files list for version: {} from url: {} has been cancelled.", version.getVersion(), version.getUrl().toString());
    }
}
