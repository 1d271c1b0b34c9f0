/*
 * Checks the rules for matching, downloading and deleting game files by running the launcher's
 * tasks directly on the test thread, with no launcher window. Each test gets fresh server and
 * client directories: sources are files under server reached by file URLs, or a local HttpServer,
 * and downloads land under client. AppConfig properties that a test changes remain set for later
 * tests, so the tests that depend on one set it first, and the prefetch test resets its size sum
 * in finally.
 */
package org.aldabex.updater.ui;

import static org.aldabex.updater.ui.LauncherSupport.JSON;
import static org.aldabex.updater.ui.LauncherSupport.file;
import static org.aldabex.updater.ui.LauncherSupport.httpServer;
import static org.aldabex.updater.ui.LauncherSupport.onFx;
import static org.aldabex.updater.ui.LauncherSupport.url;
import static org.aldabex.updater.ui.LauncherSupport.version;
import static org.aldabex.updater.ui.LauncherSupport.waitFor;
import static org.aldabex.updater.ui.LauncherSupport.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.concurrent.Task;
import javafx.concurrent.Worker;

import com.sun.net.httpserver.HttpServer;

import org.aldabex.updater.commons.model.HashHolder;
import org.aldabex.updater.commons.model.UpdaterException;
import org.aldabex.updater.commons.model.download.DownloadableFileData;
import org.aldabex.updater.commons.model.download.DownloadableFilesList;
import org.aldabex.updater.commons.model.version.VersionData;
import org.aldabex.updater.commons.model.version.VersionList;
import org.aldabex.updater.commons.model.version.VersionListEntry;
import org.aldabex.updater.commons.util.Util;
import org.aldabex.updater.ui.config.AppConfig;
import org.aldabex.updater.ui.service.tasks.CheckFilesTask;
import org.aldabex.updater.ui.service.tasks.FileDownloadTask;
import org.aldabex.updater.ui.service.tasks.FileMatchTask;
import org.aldabex.updater.ui.service.tasks.FilesDownloadTask;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

/**
 * The rules of checking, deleting and downloading files, through the tasks the launcher runs.
 */
class UpdateRulesTest {
	/**
	 * 23 bytes repeated 50 times, 1150 bytes in all, repetitive enough that xz compresses it.
	 */
	private static final byte[] DATA = "payload of a game file\n".repeat(50).getBytes();
	@TempDir
	Path server;
	@TempDir
	Path client;

	@BeforeAll
	static void start() throws Exception {
		LauncherSupport.startTasks();
	}

	/**
	 * Hex SHA-512 of the data, in the form the file entries carry as their expected hash.
	 */
	private static HashHolder sha512(byte[] data) throws Exception {
		return new HashHolder("SHA-512", Util.hashBytesToHexString(MessageDigest.getInstance("SHA-512").digest(data)));
	}

	/**
	 * Runs the task on the calling thread, so get returns its result at once or throws
	 * ExecutionException with the task's failure as the cause.
	 */
	private static <T> T run(Task<T> task) throws Exception {
		task.run();
		return task.get();
	}

	@Test
	void filesAreMatchedAndDownloadedRawOrXzByTheirSha512() throws Exception {
		Files.write(server.resolve("raw.bin"), DATA);
		// The try block closes the stream, which finishes the xz data before it is read.
		try (XZOutputStream xz = new XZOutputStream(Files.newOutputStream(server.resolve("packed.bin.xz")), new LZMA2Options())) {
			xz.write(DATA);
		}
		final DownloadableFileData raw = file("raw.bin", DATA.length, sha512(DATA), server.resolve("raw.bin").toUri().toURL(), "raw");
		// The xz source is unpacked to system/packed.bin, and the hash is that of the unpacked
		// bytes.
		final DownloadableFileData packed = file("system/packed.bin", DATA.length, sha512(DATA), server.resolve("packed.bin.xz").toUri().toURL(), "xz");

		final FileDownloadTask rawDownload = new FileDownloadTask(client, raw);
		assertTrue(run(rawDownload));
		assertTrue(run(new FileDownloadTask(client, packed)));

		// For a raw file the bytes written equal the file length, 1150.
		assertEquals(DATA.length, rawDownload.getTotalBytesWritten());
		assertArrayEquals(DATA, Files.readAllBytes(client.resolve("raw.bin")));
		assertArrayEquals(DATA, Files.readAllBytes(client.resolve("system/packed.bin")));
		assertTrue(run(new FileMatchTask(client, packed)));
		// Zeros of the same length keep the size but change the hash, so the match test must
		// compare hashes.
		Files.write(client.resolve("raw.bin"), new byte[DATA.length]);
		assertFalse(run(new FileMatchTask(client, raw)));

		// Expects the hash of a single zero byte, which the downloaded data cannot match, so the
		// task fails with an UpdaterException as the cause.
		final FileDownloadTask wrongHash = new FileDownloadTask(client, file("raw.bin", DATA.length, sha512(new byte[1]), raw.getSources().get(0).getUrl(), "raw"));
		wrongHash.run();
		final ExecutionException failure = assertThrows(ExecutionException.class, wrongHash::get);
		assertInstanceOf(UpdaterException.class, failure.getCause());
	}

	@Test
	void downloadFailingTheHashCheckIsRetriedUpToTheSetAmount() throws Exception {
		final AtomicInteger requests = new AtomicInteger();
		final HttpServer files = httpServer("/file.bin", exchange -> {
			// The first request gets zeros of the right length, which fail the hash; every later
			// request gets the right data.
			final byte[] body = (requests.incrementAndGet() == 1) ? new byte[DATA.length] : DATA;
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		try {
			final List<DownloadableFileData> list = List.of(file("file.bin", DATA.length, sha512(DATA), url(files, "http", "/file.bin"), "raw"));
			// With the value 1 the single request fails and nothing is retried, and with 2 the
			// second request succeeds, so the value counts the total attempts.
			AppConfig.setProperty("CheckFilesTaskDownloadFileMaxRetry", "1");
			assertThrows(ExecutionException.class, () -> run(new FilesDownloadTask(client, list)));
			assertEquals(1, requests.get());

			// Reset so the second run's count stands alone.
			requests.set(0);
			AppConfig.setProperty("CheckFilesTaskDownloadFileMaxRetry", "2");
			assertTrue(run(new FilesDownloadTask(client, list)));
			assertEquals(2, requests.get());
			assertArrayEquals(DATA, Files.readAllBytes(client.resolve("file.bin")));
		} finally {
			files.stop(0);
		}
	}

	@Test
	void prefetchedConnectionsDownloadEveryFile() throws Exception {
		// Up to two prefetched connections, with a size sum of 1 byte that every five-byte-plus
		// file here exceeds, yet each of the five must still arrive.
		AppConfig.setProperty("FutureDownloadableFilesOpenedConnectionsMaxPoolSize", "2");
		AppConfig.setProperty("FutureDownloadableFilesOpenedConnectionsMaxFileSizeSum", "1");
		final List<DownloadableFileData> list = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			final byte[] data = ("file " + i).getBytes();
			Files.write(server.resolve(i + ".txt"), data);
			list.add(file(i + ".txt", data.length, sha512(data), server.resolve(i + ".txt").toUri().toURL(), "raw"));
		}
		try {
			assertTrue(run(new FilesDownloadTask(client, list)));
		} finally {
			// Reset so later tests do not inherit the prefetch limit.
			AppConfig.setProperty("FutureDownloadableFilesOpenedConnectionsMaxFileSizeSum", "0");
		}
		for (int i = 0; i < 5; i++) {
			assertEquals("file " + i, Files.readString(client.resolve(i + ".txt")));
		}
	}

	@Test
	void newVersionDeletesDroppedFilesAndChecksOnlyChangedOnes() throws Exception {
		final VersionData one = version(server, "main", "1", "none", Map.of("keep.txt", "same", "changed.txt", "old", "dropped/old.txt", "gone"));
		final VersionData two = version(server, "main", "2", "live", Map.of("keep.txt", "same", "changed.txt", "new", "added.txt", "added"));
		Files.createDirectories(client.resolve("dropped"));
		Files.writeString(client.resolve("dropped/old.txt"), "gone");
		Files.writeString(client.resolve("changed.txt"), "old");
		// The local keep.txt differs from both versions.
		Files.writeString(client.resolve("keep.txt"), "edited");
		// Tells the task that version 1 is installed, so it works from the differences between 1
		// and 2.
		Util.getRegistryNode("main").put("CurrentVersion", "1");

		// getLiveVersion picks version 2, the only live one; the false flag is the opposite of the
		// one the free-space test passes.
		final CheckFilesTask task = new CheckFilesTask(client, new VersionList(List.of(LauncherSupport.entry("main", one, two))), "main", VersionListEntry::getLiveVersion, false);
		task.run();
		// Task state changes are posted to the FX thread, so the state is polled rather than read
		// right after run.
		waitFor("the check", () -> task.getState() == Worker.State.SUCCEEDED);

		// The whole directory is gone, not just the file.
		assertFalse(Files.exists(client.resolve("dropped")));
		assertEquals("new", Files.readString(client.resolve("changed.txt")));
		assertEquals("added", Files.readString(client.resolve("added.txt")));
		// keep.txt did not change between versions, so it is not checked and the local edit
		// survives.
		assertEquals("edited", Files.readString(client.resolve("keep.txt")));
		assertEquals("2", Util.getRegistryNode("main").get("CurrentVersion", null));
	}

	@Test
	void checkFailsWhenTheDownloadNeedsMoreThanTheFreeSpace() throws Exception {
		final Path filesList = server.resolve("files_list.json");
		// About 2.3 exabytes, far beyond the free space on any device.
		final long huge = Long.MAX_VALUE / 4;
		// huge.bin is never created on the server, so the check must fail before any download.
		write(filesList, new DownloadableFilesList(List.of(file("huge.bin", huge, sha512(DATA), server.resolve("huge.bin").toUri().toURL(), "raw"))).toJsonObject(JSON).build());
		final VersionList list = new VersionList(List.of(LauncherSupport.entry("huge", new VersionData("1", filesList.toUri().toURL(), "live"))));

		final CheckFilesTask task = new CheckFilesTask(client, list, "huge", VersionListEntry::getLiveVersion, true);
		task.run();
		waitFor("the check", () -> task.getState() == Worker.State.FAILED);

		// The full message is passed as the assertion message so a failure shows it.
		assertTrue(onFx(task::getMessage).startsWith("Failed to check files! Not enough free space on device."), onFx(task::getMessage));
		assertInstanceOf(UpdaterException.class, onFx(task::getException).getCause());
		// The check fails before anything is written to the client.
		assertFalse(Files.exists(client.resolve("huge.bin")));
	}
}
