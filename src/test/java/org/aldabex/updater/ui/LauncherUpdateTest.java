/*
 * Runs one launcher for the whole class against a file: server, and steps through it in a fixed
 * order. The first start installs the live version, and a full check then repairs files and
 * removes the listed setting files. Next the test version is picked up from settings, and finally
 * switching servers asks for confirmation first. Each test relies on the client folder and stored
 * preferences left by the tests before it.
 */
package org.aldabex.updater.ui;

import static org.aldabex.updater.ui.LauncherSupport.entry;
import static org.aldabex.updater.ui.LauncherSupport.launch;
import static org.aldabex.updater.ui.LauncherSupport.manifest;
import static org.aldabex.updater.ui.LauncherSupport.node;
import static org.aldabex.updater.ui.LauncherSupport.onFx;
import static org.aldabex.updater.ui.LauncherSupport.runFx;
import static org.aldabex.updater.ui.LauncherSupport.textOf;
import static org.aldabex.updater.ui.LauncherSupport.version;
import static org.aldabex.updater.ui.LauncherSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.aldabex.updater.commons.model.version.VersionListEntry;
import org.aldabex.updater.commons.util.Util;
import org.aldabex.updater.ui.config.AppConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * One running launcher against a file: update server with the types "main" (live 1, test 2),
 * "pts" and a non-selectable "updater" entry.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LauncherUpdateTest {
	/**
	 * Static so the server, client and stage made in start are shared by all the ordered tests.
	 */
	@TempDir
	static Path server;
	@TempDir
	static Path client;
	static Stage stage;

	@BeforeAll
	static void start() throws Exception {
		LauncherSupport.reset();
		// Version 1 of main has old.dat and version 2 has new.dat instead, so the files on disk
		// show which version was installed. The updater entry is marked not selectable.
		final String manifest = manifest(server,
				entry("main", version(server, "main", "1", "live", Map.of("readme.txt", "version one", "system/old.dat", "dropped later")),
						version(server, "main", "2", "test", Map.of("readme.txt", "version two", "system/new.dat", "added"))),
				entry("pts", version(server, "pts", "7", "live", Map.of("pts.txt", "test server"))),
				new VersionListEntry("updater", false, null, List.of(version(server, "updater", "1", "live", Map.of()))));
		stage = launch("--ManifestURL=" + manifest, "--LaunchPath=" + client);
	}

	/**
	 * Both the status text and an enabled start button are required, so a test continues only once
	 * the launcher is ready for its next action.
	 */
	private static void waitForCheck(String status) {
		waitFor("status " + status, () -> textOf(stage, "#statusLabel").equals(status) && !((Button) node(stage, "#startButton")).isDisabled());
	}

	@Test
	@Order(1)
	void firstStartDownloadsTheLiveVersionAndListsSelectableServers() throws Exception {
		waitForCheck("File check finished successfully. Version updated to 1");

		assertEquals("version one", Files.readString(client.resolve("readme.txt")));
		// Version 1's old.dat is installed, and version 2's new.dat is not yet.
		assertEquals("dropped later", Files.readString(client.resolve("system/old.dat")));
		assertFalse(Files.exists(client.resolve("system/new.dat")));
		assertEquals("1", Util.getRegistryNode("main").get("CurrentVersion", null));
		// The updater entry, created as not selectable, is left out of the box.
		assertEquals(List.of("main server", "pts server"), onFx(() -> ((ComboBox<VersionListEntry>) node(stage, "#versionTypeSelectBox")).getItems().stream().map(VersionListEntry::getSelectableName).collect(Collectors.toList())));
	}

	@Test
	@Order(2)
	void checkFilesDeletesSettingFilesFirstAndRepairsEveryFile() throws Exception {
		// Corrupts a managed file and creates two unmanaged setting files for the check to handle.
		Files.writeString(client.resolve("readme.txt"), "corrupted");
		Files.writeString(client.resolve("user.ini"), "settings");
		Files.writeString(client.resolve("system/option.ini"), "settings");
		AppConfig.setProperty("DeleteSettingFilesOnFullCheck", "true");
		// The list has an empty item between the two separators, and the test still expects both
		// named files to be removed.
		AppConfig.setProperty("DeleteSettingFileList", "user.ini;;system/option.ini");
		final long before = System.currentTimeMillis();

		runFx(() -> ((Button) node(stage, "#checkFilesButton")).fire());
		// Version 1 is already installed, so the message reports the version instead of an update.
		waitForCheck("File check finished successfully (Version 1)");

		assertEquals("version one", Files.readString(client.resolve("readme.txt")));
		assertFalse(Files.exists(client.resolve("user.ini")));
		assertFalse(Files.exists(client.resolve("system/option.ini")));
		assertNotEquals(0, Util.getRegistryRoot().getLong("LastTimeFullCheck", 0));
		// LastTimeFullCheck must be a millisecond time no earlier than the moment before the
		// click.
		assertFalse(Util.getRegistryRoot().getLong("LastTimeFullCheck", 0) < before);
		// Reset so the later checks delete no setting files. This line does not run if an
		// assertion above fails.
		AppConfig.setProperty("DeleteSettingFilesOnFullCheck", "false");
	}

	@Test
	@Order(3)
	void testVersionIsCheckedWhenChosenInSettings() throws Exception {
		// With this setting the check targets main's test version 2 instead of live version 1.
		AppConfig.setProperty("UseTestVersion", "true");

		runFx(() -> ((Button) node(stage, "#checkFilesButton")).fire());
		waitForCheck("File check finished successfully. Version updated to 2");

		assertEquals("version two", Files.readString(client.resolve("readme.txt")));
		assertEquals("added", Files.readString(client.resolve("system/new.dat")));
		assertEquals("2", Util.getRegistryNode("main").get("CurrentVersion", null));
		AppConfig.setProperty("UseTestVersion", "false");
	}

	/**
	 * Finds the first window whose scene root is a DialogPane, or null. Callers run it on the FX
	 * thread through onFx or runFx.
	 */
	private static DialogPane dialog() {
		return Window.getWindows().stream().map(w -> w.getScene().getRoot()).filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null);
	}

	/** Selects the server in the box and answers the confirmation that this opens. */
	private static void choose(String type, ButtonType answer) {
		// Posted without waiting, so this thread stays free to answer the confirmation even if the
		// selection handler does not return until the dialog closes.
		Platform.runLater(() -> {
			final ComboBox<VersionListEntry> box = node(stage, "#versionTypeSelectBox");
			// If no entry has the type, nothing is selected and the wait for the confirmation
			// below times out.
			box.getItems().stream().filter(e -> e.getType().equals(type)).findFirst().ifPresent(box.getSelectionModel()::select);
		});
		waitFor("the confirmation", () -> dialog() != null);
		runFx(() -> ((Button) dialog().lookupButton(answer)).fire());
		// Waiting for the dialog to close keeps a later choose from finding this same dialog.
		waitFor("the confirmation to close", () -> dialog() == null);
	}

	@Test
	@Order(4)
	void choosingAServerAsksFirstAndChecksThatServerOnYes() throws Exception {
		// NO must put the box back to main and store no VersionType.
		choose("pts", ButtonType.NO);
		assertEquals("main", onFx(() -> ((ComboBox<VersionListEntry>) node(stage, "#versionTypeSelectBox")).getValue().getType()));
		assertEquals(null, Util.getRegistryRoot().get("VersionType", null));

		choose("pts", ButtonType.YES);
		// YES stores pts as the version type and checks its live version 7.
		waitForCheck("File check finished successfully. Version updated to 7");

		assertEquals("pts", Util.getRegistryRoot().get("VersionType", null));
		assertEquals("test server", Files.readString(client.resolve("pts.txt")));
	}
}
