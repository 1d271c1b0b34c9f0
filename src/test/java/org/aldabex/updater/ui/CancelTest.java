/*
 * Checks that cancelling a download that is still in progress stops it, re-enables the check and
 * start buttons and stores no installed version. A local HTTP server serves a file that it does
 * not finish until the test releases it, so the download is sure to be mid-transfer when the
 * cancel button is fired.
 */
package org.aldabex.updater.ui;

import static org.aldabex.updater.ui.LauncherSupport.JSON;
import static org.aldabex.updater.ui.LauncherSupport.httpServer;
import static org.aldabex.updater.ui.LauncherSupport.launch;
import static org.aldabex.updater.ui.LauncherSupport.node;
import static org.aldabex.updater.ui.LauncherSupport.onFx;
import static org.aldabex.updater.ui.LauncherSupport.runFx;
import static org.aldabex.updater.ui.LauncherSupport.textOf;
import static org.aldabex.updater.ui.LauncherSupport.url;
import static org.aldabex.updater.ui.LauncherSupport.waitFor;
import static org.aldabex.updater.ui.LauncherSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.scene.control.Button;
import javafx.stage.Stage;

import com.sun.net.httpserver.HttpServer;

import org.aldabex.updater.commons.model.HashHolder;
import org.aldabex.updater.commons.model.download.DownloadableFilesList;
import org.aldabex.updater.commons.model.version.VersionData;
import org.aldabex.updater.commons.util.Util;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CancelTest {
	@TempDir
	Path server;
	@TempDir
	Path client;

	@Test
	void cancelStopsTheDownloadAndEnablesCheckAndStart() throws Exception {
		LauncherSupport.reset();
		final CountDownLatch release = new CountDownLatch(1);
		// The handler declares 1000 bytes but sends only 10, then blocks on the latch, so the
		// client keeps waiting for the rest instead of completing or failing.
		final HttpServer files = httpServer("/big.dat", exchange -> {
			exchange.sendResponseHeaders(200, 1000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[10]);
				out.flush();
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		final Path filesList = server.resolve("files_list.json");
		// The list holds one file of 1000 bytes, fetched over http from the blocking handler.
		write(filesList, new DownloadableFilesList(List.of(LauncherSupport.file("big.dat", 1000, new HashHolder("SHA-512", "00"), url(files, "http", "/big.dat"), "raw"))).toJsonObject(JSON).build());
		final String manifest = LauncherSupport.manifest(server, LauncherSupport.entry("main", new VersionData("1", filesList.toUri().toURL(), "live")));

		try {
			final Stage stage = launch("--ManifestURL=" + manifest, "--LaunchPath=" + client);
			// "(0/1)" means none of the one listed file is done, which holds while the handler is
			// stuck.
			waitFor("the download", () -> textOf(stage, "#statusLabel").startsWith("Downloading files... (0/1)"));

			runFx(() -> ((Button) node(stage, "#cancelButton")).fire());

			waitFor("the cancel", () -> textOf(stage, "#statusLabel").equals("Download process was canceled."));
			assertFalse(onFx(() -> node(stage, "#checkFilesButton").isDisabled()));
			assertFalse(onFx(() -> node(stage, "#startButton").isDisabled()));
			assertTrue(onFx(() -> node(stage, "#cancelButton").isDisabled()));
			// Cancelling before the file completes must leave the main type with no stored
			// CurrentVersion.
			assertEquals(null, Util.getRegistryNode("main").get("CurrentVersion", null));
		} finally {
			// Releasing the latch first lets the handler return, so its thread does not stay
			// parked on the latch after the server stops.
			release.countDown();
			files.stop(0);
		}
	}
}
