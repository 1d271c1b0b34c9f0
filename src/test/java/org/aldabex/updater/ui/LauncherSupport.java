package org.aldabex.updater.ui;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.json.Json;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonWriter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.aldabex.updater.commons.model.HashHolder;
import org.aldabex.updater.commons.model.download.DownloadableFileData;
import org.aldabex.updater.commons.model.download.DownloadableFileSource;
import org.aldabex.updater.commons.model.download.DownloadableFilesList;
import org.aldabex.updater.commons.model.version.VersionData;
import org.aldabex.updater.commons.model.version.VersionList;
import org.aldabex.updater.commons.model.version.VersionListEntry;
import org.aldabex.updater.commons.util.Util;
import org.aldabex.updater.commons.util.concurrent.ThreadPool;
import org.aldabex.updater.ui.config.AppConfig;

/**
 * Test helpers: the launcher started through its main method, the FX thread, a file: update
 * server written with the model classes, and System.exit recorded instead of ending the JVM.
 */
final class LauncherSupport {
	static final JsonBuilderFactory JSON = Json.createBuilderFactory(null);
	static final List<Integer> EXITS = new CopyOnWriteArrayList<>();
	static final Path CALLS = Paths.get(System.getenv("STUB_CALLS_LOG"));
	private static volatile boolean trapExit;

	private LauncherSupport() {
	}

	/** Clears the stored preferences and the stand-ins' call log. */
	static void reset() throws Exception {
		Util.getRegistryRoot().removeNode();
		Preferences.userRoot().flush();
		Files.deleteIfExists(CALLS);
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				if (trapExit) {
					trapExit = false;
					EXITS.add(status);
					throw new SecurityException("System.exit(" + status + ")");
				}
			}
		});
	}

	/** Runs the action and waits until it ends the program, recording System.exit instead. */
	static int expectExit(Runnable action) {
		trapExit = true;
		try {
			action.run();
		} catch (AssertionError exitThrownOnFxThread) {
			// The recorded System.exit throws through the action.
		}
		poll(() -> !EXITS.isEmpty(), 30);
		return EXITS.isEmpty() ? -1 : EXITS.remove(0);
	}

	/** Starts the program as a player does and returns its launcher window. */
	static Stage launch(String... args) {
		final Thread main = new Thread(() -> AutoUpdaterUI.main(args), "launcher-main");
		main.setDaemon(true);
		main.start();
		// JavaFX classes are first touched here once the program has started the toolkit.
		poll(() -> AutoUpdaterUI.INSTANCE != null, 30);
		waitFor("the launcher window", () -> window("#statusLabel") != null);
		return window("#statusLabel");
	}

	/** Prepares what the program's main method would, for tests that run its tasks alone. */
	static void startTasks() throws Exception {
		AppConfig.initProperties();
		ThreadPool.initThreadPools();
		Platform.startup(() -> {
		});
		reset();
	}

	static <T> T onFx(Callable<T> callable) {
		try {
			if (Platform.isFxApplicationThread()) {
				return callable.call();
			}
			final FutureTask<T> task = new FutureTask<>(callable);
			Platform.runLater(task);
			return task.get(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void runFx(Runnable runnable) {
		onFx(() -> {
			runnable.run();
			return null;
		});
	}

	/** Polls the condition on the calling thread until it holds or the seconds have passed. */
	private static boolean poll(BooleanSupplier condition, int seconds) {
		final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return true;
	}

	static void waitFor(String what, BooleanSupplier condition) {
		if (!poll(() -> onFx(condition::getAsBoolean), 30)) {
			fail("Timed out waiting for " + what);
		}
	}

	/** The last shown window holding a node that matches the selector, or null. */
	static Stage window(String selector) {
		return onFx(() -> Window.getWindows().stream().filter(Window::isShowing).filter(w -> w.getScene().lookup(selector) != null).map(Stage.class::cast).reduce((a, b) -> b).orElse(null));
	}

	@SuppressWarnings("unchecked")
	static <T extends Node> T node(Stage stage, String selector) {
		return (T) stage.getScene().lookup(selector);
	}

	static String textOf(Stage stage, String selector) {
		return onFx(() -> ((Labeled) node(stage, selector)).getText());
	}

	/** The stand-ins' call log, once it holds the expected text or after ten seconds. */
	static String calls(String expected) {
		poll(() -> readCalls().contains(expected), 10);
		return readCalls();
	}

	private static String readCalls() {
		try {
			return Files.exists(CALLS) ? Files.readString(CALLS) : "";
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	static void write(Path path, JsonObject object) throws IOException {
		Files.createDirectories(path.getParent());
		try (JsonWriter writer = Json.createWriter(Files.newOutputStream(path))) {
			writer.writeObject(object);
		}
	}

	static DownloadableFileData file(String path, long size, HashHolder hash, URL source, String type) {
		return new DownloadableFileData(Paths.get(path), size, List.of(hash), List.of(new DownloadableFileSource(source, size, type)));
	}

	/** Stores the files under server/type/version and writes their files list. */
	static VersionData version(Path server, String type, String version, String release, Map<String, String> files) throws Exception {
		final Path folder = server.resolve(type).resolve(version);
		final List<DownloadableFileData> list = new ArrayList<>();
		for (Map.Entry<String, String> file : files.entrySet()) {
			final Path stored = folder.resolve("files").resolve(file.getKey());
			Files.createDirectories(stored.getParent());
			Files.writeString(stored, file.getValue());
			list.add(file(file.getKey(), Files.size(stored), Util.readFileAndGenerateHash(stored), stored.toUri().toURL(), "raw"));
		}
		final Path filesList = folder.resolve("files_list.json");
		write(filesList, new DownloadableFilesList(list).toJsonObject(JSON).build());
		return new VersionData(version, filesList.toUri().toURL(), release);
	}

	/** Writes the manifest and returns its URL. */
	static String manifest(Path server, VersionListEntry... entries) throws IOException {
		final Path manifest = server.resolve("version_list.json");
		write(manifest, new VersionList(List.of(entries)).toJsonObject(JSON).build());
		return manifest.toUri().toString();
	}

	static VersionListEntry entry(String type, VersionData... versions) {
		return new VersionListEntry(type, true, type + " server", List.of(versions));
	}

	/** A JDK HTTP server on 127.0.0.1 with one handler, stopped by the caller. */
	static HttpServer httpServer(String path, HttpHandler handler) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, handler);
		server.start();
		return server;
	}

	static void respond(HttpExchange exchange, String contentType, String body) throws IOException {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", contentType);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static URL url(HttpServer server, String scheme, String path) throws IOException {
		return new URL(scheme + "://127.0.0.1:" + server.getAddress().getPort() + path);
	}
}
