/*
 * Starts the launcher with Russian already stored as its language. It checks that the title
 * argument is used for the window and its label, and that the button labels come out in Russian.
 * It also checks that main initialized the thread pools and the logger, and that argument handling
 * is written to the log file.
 */
package org.aldabex.updater.ui;

import static org.aldabex.updater.ui.LauncherSupport.entry;
import static org.aldabex.updater.ui.LauncherSupport.launch;
import static org.aldabex.updater.ui.LauncherSupport.manifest;
import static org.aldabex.updater.ui.LauncherSupport.onFx;
import static org.aldabex.updater.ui.LauncherSupport.textOf;
import static org.aldabex.updater.ui.LauncherSupport.version;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javafx.stage.Stage;

import org.aldabex.updater.commons.util.Slf4jLogger;
import org.aldabex.updater.commons.util.Util;
import org.aldabex.updater.commons.util.concurrent.ThreadPool;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherStartTest {
	@TempDir
	Path server;
	@TempDir
	Path client;

	@Test
	void startsInStoredLanguageWithArgumentsOverridingSettingsAndLogsToFile() throws Exception {
		LauncherSupport.reset();
		// The language is stored before launch so the first window is built in it.
		Util.getRegistryRoot().put("Language", "LANGUAGE_RUSSIA");
		final String manifest = manifest(server, entry("main", version(server, "main", "1", "live", Map.of("readme.txt", "one"))));

		final Stage stage = launch("--ManifestURL=" + manifest, "--LaunchPath=" + client, "--Title=Test Launcher");

		assertEquals("Test Launcher", onFx(stage::getTitle));
		assertEquals("Test Launcher", textOf(stage, "#title"));
		assertEquals("Copyright (c) 2018 - Northwind. All rights reserved.", textOf(stage, "#copyright"));
		assertEquals("Проверить файлы", textOf(stage, "#checkFilesButton"));
		assertNotNull(ThreadPool.getThreadPoolExecutor());
		assertInstanceOf(Slf4jLogger.class, System.getLogger("test"));
		// The returned path is read below as the file that holds the log.
		final Path logFile = Util.getLoggerFileDirectory();
		// Handling of --Title must be logged with both its key and its value.
		assertTrue(Files.readString(logFile).contains("Adding property from arguments. Key: \"Title\", value: \"Test Launcher\"."), "log file " + logFile);
	}
}
