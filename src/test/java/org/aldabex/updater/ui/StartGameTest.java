/*
 * Drives one launcher that runs in Russian, does not update on its own and guards two files,
 * through ordered tests that share the client directory. Test 1 sees only the server list loaded;
 * test 2 clicks start with no game executable and gets the corrupted message after the vcredist
 * install; test 3 adds the executable and guard files but leaves guard.dat 90 bytes long; test 4
 * makes it 91 bytes and the game starts and the launcher exits. Each test depends on the files
 * left by the one before it.
 */
package org.aldabex.updater.ui;

import static org.aldabex.updater.ui.LauncherSupport.calls;
import static org.aldabex.updater.ui.LauncherSupport.entry;
import static org.aldabex.updater.ui.LauncherSupport.expectExit;
import static org.aldabex.updater.ui.LauncherSupport.launch;
import static org.aldabex.updater.ui.LauncherSupport.manifest;
import static org.aldabex.updater.ui.LauncherSupport.node;
import static org.aldabex.updater.ui.LauncherSupport.onFx;
import static org.aldabex.updater.ui.LauncherSupport.runFx;
import static org.aldabex.updater.ui.LauncherSupport.textOf;
import static org.aldabex.updater.ui.LauncherSupport.version;
import static org.aldabex.updater.ui.LauncherSupport.waitFor;
import static org.aldabex.updater.ui.LauncherSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.aldabex.updater.commons.util.Util;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * One running launcher without login or automatic update, in Russian with multi-language and
 * FileGuard enabled.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartGameTest {
	/**
	 * The Russian message the launcher shows for corrupted game files, expected because Language
	 * is set to LANGUAGE_RUSSIA.
	 */
	private static final String CORRUPTED = "Игровые файлы повреждены! Пожалуйста, запустите полную проверку игровых файлов.";
	@TempDir
	static Path server;
	@TempDir
	static Path client;
	static Stage stage;

	@BeforeAll
	static void start() throws Exception {
		LauncherSupport.reset();
		Util.getRegistryRoot().put("Language", "LANGUAGE_RUSSIA");
		Files.createDirectories(client.resolve("system"));
		// Only the vcredist stub is installed at first; test 3 adds the game executable.
		Files.copy(Paths.get(System.getProperty("basedir"), "stubs/bin/vcredist_x86.exe"), client.resolve("system/vcredist_x86.exe"), StandardCopyOption.COPY_ATTRIBUTES);
		final String manifest = manifest(server, entry("main", version(server, "main", "1", "live", Map.of("readme.txt", "one"))));
		// FileGuardFileList holds two paths split by ';', and the first, written with a backslash,
		// is matched by system/guard.dat. The close interval of 500 lets test 4 see the launcher
		// exit after the game starts.
		stage = launch("--ManifestURL=" + manifest, "--LaunchPath=" + client, "--AutoStartUpdate=false", "--MultiLangEnabled=true", "--CloseLauncherIntervalAfterExecutableLaunch=500",
				"--EnableFileGuard=true", "--FileGuardFileList=/system\\guard.dat;/page.htm");
	}

	/**
	 * There is no wait after the click, so the start must have shown its error by the time runFx
	 * returns; null means no new error window.
	 */
	private static Stage clickStart() {
		final Stage before = window("#errorMsg");
		runFx(() -> ((Button) node(stage, "#startButton")).fire());
		final Stage error = window("#errorMsg");
		return (error != before) ? error : null;
	}

	@Test
	@Order(1)
	void withoutAutomaticUpdateOnlyTheListIsFetchedAndButtonsAreEnabled() {
		// The list arrives asynchronously, so the buttons are checked only once it is loaded.
		waitFor("the server list", () -> !((ComboBox<?>) node(stage, "#versionTypeSelectBox")).getItems().isEmpty());

		assertFalse(onFx(() -> node(stage, "#checkFilesButton").isDisabled()));
		assertFalse(onFx(() -> node(stage, "#startButton").isDisabled()));
		// Nothing is downloaded and no CurrentVersion is stored without an update.
		assertFalse(Files.exists(client.resolve("readme.txt")));
		assertNull(Util.getRegistryNode("main").get("CurrentVersion", null));
	}

	@Test
	@Order(2)
	void missingGameExecutableShowsCorruptedFilesAfterInstallingVcredistOnce() throws Exception {
		final Stage error = clickStart();

		assertEquals(CORRUPTED, textOf(error, "#errorMsg"));
		// The installer ran with /Q, and the flag set afterwards is what keeps it from running
		// again.
		assertEquals("vcredist_x86.exe /Q\n", calls("vcredist_x86.exe"));
		assertTrue(Util.getRegistryRoot().getBoolean("FVCREDIST_FORCE", false));
	}

	@Test
	@Order(3)
	void fileGuardRejectsAGuardedFileBelow91Bytes() throws Exception {
		Files.copy(Paths.get(System.getProperty("basedir"), "stubs/bin/L2.exe"), client.resolve("system/L2.exe"), StandardCopyOption.COPY_ATTRIBUTES);
		// Both localization files exist so that test 4 can show the Russian one being chosen.
		Files.writeString(client.resolve("system/Localization-e.ini"), "english");
		Files.writeString(client.resolve("system/Localization-ru.ini"), "russian");
		Files.writeString(client.resolve("page.htm"), "small page");
		// 90 zero bytes, one below the 91 that test 4 accepts.
		Files.write(client.resolve("system/guard.dat"), new byte[90]);

		assertEquals(CORRUPTED, textOf(clickStart(), "#errorMsg"));
	}

	@Test
	@Order(4)
	void startCopiesTheChosenLocalizationStartsTheGameAndClosesTheLauncher() throws Exception {
		Files.write(client.resolve("system/guard.dat"), new byte[91]);

		// No error window appears, and the launcher exits with status zero after the close
		// interval.
		assertEquals(0, expectExit(() -> assertNull(clickStart())));

		assertEquals("russian", Files.readString(client.resolve("system/Localization.ini")));
		// The log still holds the single installer call from test 2, so the installer ran only
		// once over three clicks on start.
		assertEquals("vcredist_x86.exe /Q\nL2.exe \n", calls("L2.exe"));
	}
}
