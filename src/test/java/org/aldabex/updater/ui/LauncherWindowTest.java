/*
 * Runs one launcher with language buttons enabled and six link URLs passed as arguments, then
 * steps through ordered tests. They cover the first check with English stored, the error window,
 * the link buttons, dragging, minimizing and F8, switching to Russian, and the exit button. The
 * stage field is replaced when the language switch opens a new window, so the exit test acts on
 * the Russian window.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.aldabex.updater.commons.model.version.VersionListEntry;
import org.aldabex.updater.commons.util.Util;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * One running launcher with multi-language enabled, started with no language stored.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LauncherWindowTest {
	/**
	 * Each name builds a button id such as #discordButton and the URL discord-url passed in start.
	 */
	private static final String[] LINKS = { "discord", "facebook", "instagram", "youtube", "website", "forum" };
	/**
	 * A relative path, so it is resolved against the working directory, not the client folder.
	 */
	private static final Path LOCALIZATION = Paths.get("System/Localization.ini");
	@TempDir
	static Path server;
	@TempDir
	static Path client;
	static Stage stage;

	@BeforeAll
	static void start() throws Exception {
		LauncherSupport.reset();
		Files.createDirectories(LOCALIZATION.getParent());
		// Created before launch; the language test expects it to be gone later.
		Files.writeString(LOCALIZATION, "old");
		final String manifest = manifest(server, entry("main", version(server, "main", "1", "live", Map.of("readme.txt", "one"))));
		stage = launch("--ManifestURL=" + manifest, "--LaunchPath=" + client, "--MultiLangEnabled=true",
				"--DiscordURL=discord-url", "--FacebookURL=facebook-url", "--InstagramURL=instagram-url", "--YoutubeURL=youtube-url", "--WebsiteURL=website-url", "--ForumURL=forum-url");
	}

	/**
	 * Fires a mouse event of the given type on the root, with the primary button held, one click
	 * and no modifier keys.
	 */
	private static void mouse(Parent root, javafx.event.EventType<MouseEvent> type, double sceneX, double sceneY, double screenX, double screenY) {
		Event.fireEvent(root, new MouseEvent(type, sceneX, sceneY, screenX, screenY, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
	}

	@Test
	@Order(1)
	void firstStartStoresEnglishInTheOneWindowThatShowsTheCheck() {
		waitFor("the check", () -> textOf(stage, "#statusLabel").equals("File check finished successfully. Version updated to 1"));
		// No other window, such as a dialog or a second launcher, may be showing at this point.
		assertEquals(1, onFx(() -> Window.getWindows().stream().filter(Window::isShowing).count()));
		waitFor("the full progress bar", () -> ((ProgressBar) node(stage, "#totalProgress")).getProgress() == 1.0);
		assertEquals("main server", onFx(() -> ((ComboBox<VersionListEntry>) node(stage, "#versionTypeSelectBox")).getValue().getSelectableName()));
		// With no language stored, the launcher stores English and disables the button for the
		// current language.
		assertEquals("LANGUAGE_ENGLISH", Util.getRegistryRoot().get("Language", null));
		assertTrue(onFx(() -> node(stage, "#enLanguageButton").isDisabled()));
	}

	@Test
	@Order(2)
	void errorWindowShowsTheStoredErrorAndOkHidesIt() {
		// Called with null as the first argument. The message must also be stored under
		// LAST_ERROR.
		runFx(() -> AutoUpdaterUI.showErrorWindow(null, "Something failed."));
		final Stage error = window("#errorMsg");
		assertEquals("Something failed.", Util.getRegistryRoot().get("LAST_ERROR", null));
		assertEquals("Something failed.", textOf(error, "#errorMsg"));

		// The first node with the style class button in the error window is taken as its OK
		// button.
		runFx(() -> ((Button) error.getScene().getRoot().lookup(".button")).fire());

		assertFalse(onFx(error::isShowing));
		assertTrue(onFx(stage::isShowing));
	}

	@Test
	@Order(3)
	void linkButtonsHandTheirConfiguredUrlToTheBrowser() throws Exception {
		for (String link : LINKS) {
			runFx(() -> ((Button) node(stage, "#" + link + "Button")).fire());
		}

		final String log = Files.readString(Util.getLoggerFileDirectory());
		for (String link : LINKS) {
			// Each button must log a failure naming its own URL, which shows which URL that button
			// used.
			assertTrue(log.contains("Failed to open URL: " + link + "-url"), link);
		}
	}

	@Test
	@Order(4)
	void windowFollowsDragMinimizesOnFirstClickAndF8OpensTheLogFolder() throws Exception {
		final Parent root = onFx(() -> stage.getScene().getRoot());
		runFx(() -> {
			// Pressed at scene point (30, 10), whose screen point is the stage corner plus that
			// offset.
			mouse(root, MouseEvent.MOUSE_PRESSED, 30, 10, stage.getX() + 30, stage.getY() + 10);
			// Dragging to screen point (500, 300) with the same scene offset places the stage at
			// 500 - 30 = 470 and 300 - 10 = 290.
			mouse(root, MouseEvent.MOUSE_DRAGGED, 30, 10, 500, 300);
		});
		assertEquals(470, onFx(stage::getX));
		assertEquals(290, onFx(stage::getY));

		runFx(() -> Event.fireEvent(root, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F8, false, false, false, false)));
		// F8 must record exactly one explorer.exe command that selects the log file, followed by a
		// newline.
		assertEquals("explorer.exe /select," + Util.getLoggerFileDirectory() + "\n", calls("explorer.exe"));

		runFx(() -> ((Button) node(stage, "#minimizeButton")).fire());
		assertTrue(onFx(stage::isIconified));
		// Restored so the language test reads the position of a window in its normal state.
		runFx(() -> stage.setIconified(false));
	}

	@Test
	@Order(5)
	void languageButtonRestartsTheWindowInRussianWhereItStood() throws Exception {
		// The file written in start has been removed by now.
		assertFalse(Files.exists(LOCALIZATION));
		assertTrue(onFx(() -> node(stage, "#enLanguageButton").isDisabled()));
		final double x = onFx(stage::getX);
		final double y = onFx(stage::getY);

		runFx(() -> ((Button) node(stage, "#ruLanguageButton")).fire());

		// window returns the last showing window with a status label, which is the new one.
		final Stage russian = window("#statusLabel");
		assertEquals("LANGUAGE_RUSSIA", Util.getRegistryRoot().get("Language", null));
		assertFalse(onFx(stage::isShowing));
		assertEquals("Проверить файлы", textOf(russian, "#checkFilesButton"));
		assertTrue(onFx(() -> node(russian, "#ruLanguageButton").isDisabled()));
		// The new window must open at the position recorded from the old one.
		assertEquals(x, onFx(russian::getX));
		assertEquals(y, onFx(russian::getY));
		// Later tests act on the Russian window.
		stage = russian;
	}

	@Test
	@Order(6)
	void exitButtonEndsTheProgram() {
		// expectExit records the System.exit status instead of ending the JVM, and returns -1 if
		// no exit comes within 30 seconds.
		assertEquals(0, expectExit(() -> runFx(() -> ((Button) node(stage, "#exitButton")).fire())));
	}
}
