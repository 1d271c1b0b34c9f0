/*
 * Fetches the server's version list, trying the HTTPS URL first and the HTTP URL only if opening
 * the HTTPS stream throws. Whichever scheme connects is saved as the USE_HTTPS preference, and
 * FetchDownloadableFilesTask later reads it to pick the scheme for file lists. That preference
 * keeps its default of true until this task connects. The open reader is held in a field so that
 * cancelled() can close it. On failure, a localized error window is shown.
 */
package org.aldabex.updater.ui.service.tasks;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.net.URL;
import java.time.Duration;

import javafx.concurrent.Task;

import javax.json.Json;
import javax.json.JsonReader;

import org.aldabex.updater.commons.model.version.VersionList;
import org.aldabex.updater.commons.util.Util;
import org.aldabex.updater.ui.AutoUpdaterUI;
import org.aldabex.updater.ui.NetClients;
import org.aldabex.updater.ui.config.AppConfig;

public class FetchVersionListTask extends Task<VersionList> {
    private static final Logger LOGGER = System.getLogger(FetchVersionListTask.class.getName());
    /**
     * Neither URL is null-checked; urlHttp is used only after the HTTPS attempt has thrown.
     */
    private final URL urlHttps, urlHttp;
    private JsonReader jsonReader;

    /**
     * Instantiates the task.
     *
     * @param urlHttps an HTTPS URL which points to the JSON file with the list of available versions of the server.
     * @param urlHttp an HTTP URL which points to the JSON file with the list of available versions of the server.
     */
    public FetchVersionListTask(URL urlHttps, URL urlHttp) {
        this.urlHttps = urlHttps;
        this.urlHttp = urlHttp;
    }

    @Override
    protected VersionList call() throws Exception {
        LOGGER.log(Level.INFO, "Fetching version list from manifest ...");
        updateMessage("Fetching version list.");

        try {
            // Any exception while connecting over HTTPS, such as a timeout, is swallowed and only
            // marks that HTTP should be tried.
            jsonReader = Json.createReader(NetClients.connectInputStreamSync(urlHttps, "application/json", Duration.ofMillis(AppConfig.getJsonTimeout())));
        } catch (Exception ignored) {
            jsonReader = null;
        }

        if (jsonReader != null) {
            try (final JsonReader reader = jsonReader) {
                // The flag is saved before parsing, so it reads true even if readObject then
                // throws; parse errors here are not caught and fail the task with no HTTP retry.
                Util.getRegistryRoot().putBoolean("USE_HTTPS", true);
                LOGGER.log(Level.INFO, "[Manifest] User uses a HTTPS connection to updater server.");
                return new VersionList(reader.readObject());
            }
        }

        // If the HTTP connection also fails, the exception leaves call() and the task moves to
        // failed().
        try (final JsonReader reader = (jsonReader = Json.createReader(NetClients.connectInputStreamSync(urlHttp, "application/json", Duration.ofMillis(AppConfig.getJsonTimeout()))))) {
            Util.getRegistryRoot().putBoolean("USE_HTTPS", false);
            LOGGER.log(Level.INFO, "[Manifest] User uses a HTTP connection to updater server.");
            return new VersionList(reader.readObject());
        }
    }

    @Override
    protected void failed() {
        // English is chosen when the stored Language value contains LANGUAGE_ENGLISH or when no
        // value is stored, since that is the default; any other value gets the Russian text.
        if(Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH").contains("LANGUAGE_ENGLISH"))
            AutoUpdaterUI.showErrorWindow(null, "The updater server is unavailable on this moment, please try it again later.", true, null);
        else
            AutoUpdaterUI.showErrorWindow(null, "Сервер обновления недоступен в данный момент. Пожалуйста, попробуйте позже.", true, null);

        LOGGER.log(Level.WARNING, "Fetch version list task failed to finish.", getException());
    }

    @Override
    public void cancelled() {
        // Null when cancelled before any connection was made.
        if (jsonReader != null) {
            jsonReader.close();
        }
        LOGGER.log(Level.INFO, "Fetching version list has been cancelled.");
    }
}
