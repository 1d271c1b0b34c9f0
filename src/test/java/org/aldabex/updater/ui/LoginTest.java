/*
 * Drives one launcher, started once in start, through its login flow against a login API that the
 * test serves from a local HTTP endpoint. The endpoint stores each parsed request body in REQUEST,
 * waits on answerGate, then replies with whatever ANSWER holds, so each test sets ANSWER before it
 * submits. The tests share the launcher window, the login window and the client directory, so the
 * order annotations matter: test 1 opens the login window the others reuse, test 5 moves the game
 * executable away and back, and test 6 ends the program.
 */
package org.aldabex.updater.ui;

import static org.aldabex.updater.ui.LauncherSupport.calls;
import static org.aldabex.updater.ui.LauncherSupport.entry;
import static org.aldabex.updater.ui.LauncherSupport.expectExit;
import static org.aldabex.updater.ui.LauncherSupport.httpServer;
import static org.aldabex.updater.ui.LauncherSupport.launch;
import static org.aldabex.updater.ui.LauncherSupport.manifest;
import static org.aldabex.updater.ui.LauncherSupport.node;
import static org.aldabex.updater.ui.LauncherSupport.onFx;
import static org.aldabex.updater.ui.LauncherSupport.respond;
import static org.aldabex.updater.ui.LauncherSupport.runFx;
import static org.aldabex.updater.ui.LauncherSupport.textOf;
import static org.aldabex.updater.ui.LauncherSupport.url;
import static org.aldabex.updater.ui.LauncherSupport.version;
import static org.aldabex.updater.ui.LauncherSupport.waitFor;
import static org.aldabex.updater.ui.LauncherSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;

import com.sun.net.httpserver.HttpServer;

import org.aldabex.updater.commons.util.Util;
import org.aldabex.updater.ui.config.AppConfig;
import org.aldabex.updater.ui.service.tasks.StartGameTask;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * One running launcher that logs in through a login API served by the test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginTest {
	/**
	 * Successful reply; test 1 expects authProviderCode, authnToken and serverIP to come back as
	 * the account, password and ip arguments of the game command line.
	 */
	private static final String OK = "{\"ok\":true,\"result\":{\"authProviderCode\":\"player1\",\"authnToken\":\"token42\",\"serverIP\":\"127.0.0.1\"}}";
	/**
	 * Holds the manifest and version files, and in test 5 serves as the place where the game
	 * executable is parked.
	 */
	@TempDir
	static Path server;
	/**
	 * Launch path of the launcher; the game executable must sit at system/L2.exe under it.
	 */
	@TempDir
	static Path client;
	static HttpServer api;
	/**
	 * Read by the endpoint only when it replies, so setting it before a submit decides the reply
	 * to that submit.
	 */
	static final AtomicReference<String> ANSWER = new AtomicReference<>();
	/**
	 * Overwritten on every request, so assertions see only the most recent login.
	 */
	static final AtomicReference<JsonObject> REQUEST = new AtomicReference<>();
	/**
	 * A count of zero lets await return at once; test 5 swaps in a latch with count one to hold
	 * the reply back. The field is volatile so the server thread sees the new latch.
	 */
	static volatile CountDownLatch answerGate = new CountDownLatch(0);
	static Stage stage;
	/**
	 * Found in test 1 and reused by every later test.
	 */
	static Stage login;

	@BeforeAll
	static void start() throws Exception {
		LauncherSupport.reset();
		// Preset so test 1 can check that the username field is filled in from it.
		Util.getRegistryRoot().put("LAST_USER", "player1");
		// Test 1 expects only the game call in the call log, with no vcredist installer call
		// before it as in StartGameTest.
		Util.getRegistryRoot().putBoolean("FVCREDIST_FORCE", true);
		Files.createDirectories(client.resolve("system"));
		Files.copy(Paths.get(System.getProperty("basedir"), "stubs/bin/L2.exe"), client.resolve("system/L2.exe"), StandardCopyOption.COPY_ATTRIBUTES);
		// The request is recorded before the gate is awaited, so it can be checked even while the
		// reply is held.
		api = httpServer("/login", exchange -> {
			REQUEST.set(Json.createReader(exchange.getRequestBody()).readObject());
			try {
				answerGate.await();
			} catch (InterruptedException e) {
				// The handler may only throw IOException, so an interrupt while waiting is
				// wrapped.
				throw new IOException(e);
			}
			respond(exchange, "application/json", ANSWER.get());
		});
		// One entry, main, whose version 1 is live and holds a single readme.txt.
		final String manifest = manifest(server, entry("main", version(server, "main", "1", "live", Map.of("readme.txt", "one"))));
		// AutoStartUpdate=false keeps the launcher from updating on its own, and LoginTokenAPIUrl
		// sends login requests to the test's endpoint.
		stage = launch("--ManifestURL=" + manifest, "--LaunchPath=" + client, "--AutoStartUpdate=false", "--CloseLauncherIntervalAfterExecutableLaunch=0",
				"--LoginTokenAPIUrl=" + url(api, "http", "/login"));
	}

	@AfterAll
	static void stop() {
		api.stop(0);
	}

	/** Sends a login and returns the error window it opens, or null once the game starts. */
	private static Stage submit(String username, String password) {
		// The error window open before the click, if any; a new one is detected by identity, not
		// by content.
		final Stage before = window("#errorMsg");
		runFx(() -> {
			((TextField) node(login, "#usernameTextField")).setText(username);
			((TextField) node(login, "#passwordTextField")).setText(password);
			// The button stays disabled for five seconds after each click, so the event is sent
			// directly.
			node(login, "#loginButton").fireEvent(new ActionEvent());
		});
		// The login ends either with a different error window or with the success status text, so
		// the wait covers both outcomes.
		waitFor("the login to end", () -> window("#errorMsg") != before || "Login successful. Starting the game.".equals(textOf(login, "#status")));
		final Stage error = window("#errorMsg");
		return (error != before) ? error : null;
	}

	/** Logs in from the login window and returns the error shown, or null. */
	private static String logIn(String username, String password) {
		final Stage error = submit(username, password);
		if (error == null) {
			return null;
		}
		// The text is read before hiding, so the window does not stay open for the next submit.
		final String text = textOf(error, "#errorMsg");
		runFx(error::hide);
		return text;
	}

	@Test
	@Order(1)
	void startOpensTheLoginWindowAndARightLoginStartsTheGameWithTheToken() throws Exception {
		// Start opens the login window instead of the game because a login API URL is configured.
		runFx(() -> ((Button) node(stage, "#startButton")).fire());
		login = window("#usernameTextField");
		assertEquals("Log in", textOf(login, "#loginButton"));
		assertEquals("player1", onFx(() -> ((TextField) node(login, "#usernameTextField")).getText()));
		ANSWER.set(OK);

		// A null result means the success status appeared and no error window opened.
		assertEquals(null, logIn("player1", "secret1"));

		// Built from the OK reply: account=player1, password=token42, ip=127.0.0.1.
		assertEquals("L2.exe account=player1 password=token42 ip=127.0.0.1\n", calls("L2.exe"));
		assertEquals("secret1", REQUEST.get().getString("password"));
		assertEquals(AppConfig.getUpdaterVersion(), REQUEST.get().getString("updater_version"));
		assertEquals(Util.getFingerPrint(), REQUEST.get().getString("FP"));
	}

	@Test
	@Order(2)
	void usernameAndPasswordMustHave6To15Characters() {
		// Bounds traced: "short" has 5 characters and "sixteencharacter" has 16, both outside 6 to
		// 15, while "player1" and "secret1" have 7 and pass.
		assertEquals("Your username must be between 6 and 15 characters long!", logIn("short", "secret1"));
		assertEquals("Your username must be between 6 and 15 characters long!", logIn("sixteencharacter", "secret1"));
		// Six spaces are rejected although they make six characters.
		assertEquals("Your password must be between 6 and 15 characters long!", logIn("player1", "      "));
		assertEquals("Your password must be between 6 and 15 characters long!", logIn("player1", "sixteencharacter"));
	}

	@Test
	@Order(3)
	void eachApiErrorCodeShowsItsMessage() {
		// 100 and 700 share one message, only 200 and 202 append their code, and 999 gets the
		// generic message.
		final Map<String, String> messages = Map.of(
				"100", "Invalid account or password.",
				"700", "Invalid account or password.",
				"200", "Sorry, but you are restricted from our services. (Code: 200)",
				"202", "Sorry, but you are restricted from our services. (Code: 202)",
				"300", "The account is not activated. Check your email to activate your account.",
				"400", "Server is currently under maintenance, please try again later.",
				"500", "Game servers are currently offline at this moment, please try again later.",
				"999", "Unspecified error, please try again later.");
		messages.forEach((code, message) -> {
			ANSWER.set("{\"ok\":false,\"error\":\"" + code + "\"}");
			// The code is passed as the assertion message, so a failure names the case.
			assertEquals(message, logIn("player1", "secret1"), code);
		});
	}

	@Test
	@Order(4)
	void unreachableApiShowsServerUnavailable() throws Exception {
		// Points the API at a local port where no test endpoint runs, so the request fails.
		AppConfig.setProperty("LoginTokenAPIUrl", "http://127.0.0.1:9/login");
		// The task is run on the FX thread and bypasses the login button, and the assertion
		// follows with no wait, so the error window must already exist when run returns.
		runFx(() -> new StartGameTask("player1", "secret1", login).run());
		assertEquals("The server is unavailable on this moment, please try it again later.", textOf(window("#errorMsg"), "#errorMsg"));
		// Restores the endpoint address for the later tests.
		AppConfig.setProperty("LoginTokenAPIUrl", url(api, "http", "/login").toString());
	}

	@Test
	@Order(5)
	void windowKeepsRespondingWhileTheApiAnswersAndAMissingGameShowsCorruptedFiles() throws Exception {
		// Without the executable the game cannot start after a good login, which leads to the
		// corrupted-files message.
		Files.move(client.resolve("system/L2.exe"), server.resolve("L2.exe"));
		ANSWER.set(OK);
		answerGate = new CountDownLatch(1);
		final Stage before = window("#errorMsg");
		try {
			// Queued with runLater, not runFx, so the test thread does not wait for the click
			// handler itself.
			Platform.runLater(() -> node(login, "#loginButton").fireEvent(new ActionEvent()));
			final FutureTask<Boolean> windowAnswers = new FutureTask<>(() -> true);
			// This task runs after the click handler on the FX thread; if it completes within five
			// seconds while the API reply is still held, the window was not blocked waiting for
			// it.
			Platform.runLater(windowAnswers);
			assertTrue(windowAnswers.get(5, TimeUnit.SECONDS));
		} finally {
			// Released in finally so the server thread is not left waiting when the assertion
			// fails.
			answerGate.countDown();
		}

		waitFor("the error", () -> window("#errorMsg") != before);
		assertEquals("Game files corrupted! Please run a full check from launcher.", textOf(window("#errorMsg"), "#errorMsg"));
		// Moved back so the client directory is whole again for test 6.
		Files.move(server.resolve("L2.exe"), client.resolve("system/L2.exe"));
	}

	@Test
	@Order(6)
	void outdatedUpdaterOffersTheDownloadLinkAndEndsTheProgram() {
		ANSWER.set("{\"ok\":false,\"error\":\"900\"}");
		final Stage error = submit("player1", "secret1");
		assertEquals("Your version of L2Ertheia Updater is out of date. Please, update to the latest version.", textOf(error, "#errorMsg"));
		// Error 900 also stores the download link, which getUrlOnClose returns.
		assertEquals(AppConfig.getUpdaterDownloadLink(), AutoUpdaterUI.getUrlOnClose());

		// The dialog's first button ends the program, and expectExit returns its exit status, zero
		// here.
		assertEquals(0, expectExit(() -> runFx(() -> ((Button) error.getScene().getRoot().lookup(".button")).fire())));
	}
}
