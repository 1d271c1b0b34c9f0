/*
 * Checks how the manifest address is read from ManifestURL and how the version list is fetched,
 * running FetchVersionListTask directly on the test thread against a local HTTP server. One test
 * fetches over HTTPS with HTTP as fallback, and the other reads comma-separated candidate
 * addresses.
 */
package org.aldabex.updater.ui;

import static org.aldabex.updater.ui.LauncherSupport.JSON;
import static org.aldabex.updater.ui.LauncherSupport.httpServer;
import static org.aldabex.updater.ui.LauncherSupport.respond;
import static org.aldabex.updater.ui.LauncherSupport.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.aldabex.updater.commons.model.version.VersionData;
import org.aldabex.updater.commons.model.version.VersionList;
import org.aldabex.updater.commons.util.Util;
import org.aldabex.updater.ui.config.AppConfig;
import org.aldabex.updater.ui.service.tasks.FetchVersionListTask;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * How the manifest's address is read and fetched.
 */
class ManifestRulesTest {
	@BeforeAll
	static void start() throws Exception {
		LauncherSupport.startTasks();
	}

	@Test
	void manifestIsFetchedOverHttpWhenHttpsFails() throws Exception {
		// Serialized manifest with one entry, main, whose version 1 is live.
		final String manifest = new VersionList(List.of(LauncherSupport.entry("main", new VersionData("1", new URL("http://127.0.0.1/main/1"), "live")))).toJsonObject(JSON).build().toString();
		final HttpServer server = httpServer("/version_list", exchange -> respond(exchange, "application/json", manifest));
		// The plain server never answers the TLS handshake, so the HTTPS attempt ends by timeout.
		AppConfig.setProperty("JsonTimeout", "1000");
		try {
			// HTTPS is tried first, and the second address is the fallback.
			final FetchVersionListTask task = new FetchVersionListTask(url(server, "https", "/version_list"), url(server, "http", "/version_list"));
			task.run();

			assertEquals("main", task.get().getDefaultSelectableEntry().orElseThrow().getType());
			// The default of true makes this pass only if the fallback actually stored false.
			assertFalse(Util.getRegistryRoot().getBoolean("USE_HTTPS", true));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void firstManifestCandidateThatParsesIsUsedWithTheProtocolTriedAsHttpsThenHttp() {
		// Two comma-separated candidates: the first has an unknown scheme and is skipped, and in
		// the second PROTOCOL is replaced by https or http according to the flag.
		AppConfig.setProperty("ManifestURL", "unknown://updates/version_list,PROTOCOL://127.0.0.1:8000/version_list");

		assertEquals("https://127.0.0.1:8000/version_list", AppConfig.getManifestURL(true).toString());
		assertEquals("http://127.0.0.1:8000/version_list", AppConfig.getManifestURL(false).toString());

		AppConfig.setProperty("ManifestURL", "unknown://updates/version_list,other://updates/version_list");
		// When no candidate parses, the exception message names the first candidate.
		assertTrue(assertThrows(IllegalArgumentException.class, () -> AppConfig.getManifestURL(true)).getMessage().contains("unknown://updates/version_list"));
	}
}
