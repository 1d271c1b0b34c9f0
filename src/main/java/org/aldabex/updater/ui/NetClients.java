/*
 * Provides blocking HTTP helpers on java.net.http.HttpClient. Clients are built with a connect
 * timeout from the sun.net.client.defaultConnectTimeout property (default 60000 ms), normal
 * redirect following, the long-running pool executor and their own cookie manager. httpSend picks
 * a per-thread client or one shared client depending on an AppConfig flag. Both request methods
 * send through it, check status or content type, and return the open response body, which the
 * caller must close.
 */
package org.aldabex.updater.ui;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javax.json.Json;
import javax.json.JsonReader;

import org.aldabex.updater.commons.util.concurrent.ThreadPool;
import org.aldabex.updater.ui.config.AppConfig;

public class NetClients {
	/**
	 * Each call builds a separate client with a new CookieManager, so cookies are not shared
	 * between per-thread clients and the shared one. A non-numeric timeout property throws
	 * NumberFormatException.
	 */
	private static final Supplier<HttpClient> HTTP_CLIENT_SUPPLIER = () -> HttpClient.newBuilder()
			.connectTimeout(Duration.ofMillis(Integer.parseInt(System.getProperty("sun.net.client.defaultConnectTimeout", "60000"))))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.executor(ThreadPool.getLongRunningThreadPoolExecutor())
			.cookieHandler(new CookieManager())
			.build();

	private static final ThreadLocal<HttpClient> DEFAULT_HTTP_CLIENT_THREADLOCAL = ThreadLocal.withInitial(HTTP_CLIENT_SUPPLIER);
	/**
	 * Built once at class load, reading the executor and timeout at that moment.
	 */
	private static final HttpClient DEFAULT_HTTP_CLIENT = HTTP_CLIENT_SUPPLIER.get();

	public static <T> HttpResponse<T> httpSend(HttpRequest request, HttpResponse.BodyHandler<T> responseBodyHandler) throws IOException, InterruptedException {
		// The flag is read on every call, so the choice can change between requests.
		return (AppConfig.threadLocalHttpClients() ? DEFAULT_HTTP_CLIENT_THREADLOCAL.get() : DEFAULT_HTTP_CLIENT).send(request, responseBodyHandler);
	}

	/**
	 * Always POSTs; null values send an empty body without a content-type header. The status code
	 * is not checked, only that some content-type contains application/json, e.g.
	 * "application/json; charset=utf-8" passes. The returned reader owns the body stream.
	 */
	public static JsonReader httpSendPostJson(URL url, Map<String, Object> values, Duration timeout) throws IOException, InterruptedException, URISyntaxException {
		final String jsonType = "application/json";
		final HttpRequest.Builder request = HttpRequest.newBuilder(url.toURI());

		if (values != null) {
			request.header("content-type", jsonType);
			request.POST(HttpRequest.BodyPublishers.ofString(Json.createObjectBuilder(values).build().toString()));
		} else {
			request.POST(HttpRequest.BodyPublishers.noBody());
		}

		if (timeout != null) {
			request.timeout(timeout);
		}

		HttpResponse<InputStream> response = httpSend(request.build(), HttpResponse.BodyHandlers.ofInputStream());

		final List<String> contentTypes = response.headers().map().get("content-type");
		if ((contentTypes == null) || contentTypes.stream().noneMatch((ct) -> ct.contains(jsonType))) {
			// The caller never receives this stream, so it is closed here before throwing.
			response.body().close();
			throw new IOException("Expected content type of: " + jsonType + " is not present in the content-type header of the result: " + ((contentTypes != null) ? String.join(" ", contentTypes) : "null"));
		}

		return Json.createReader(response.body());
	}

	public static InputStream connectInputStreamSync(URL url) throws IOException, URISyntaxException, InterruptedException, ExecutionException {
		return connectInputStreamSync(url, null, null);
	}

	/**
	 * HTTP and HTTPS go through httpSend, and any status other than 200 (including 204) throws
	 * IOException. expectedJson is matched as a substring of each content-type value.
	 */
	public static InputStream connectInputStreamSync(URL url, String expectedJson, Duration timeout) throws IOException, URISyntaxException, InterruptedException, ExecutionException {
		final String protocol = url.getProtocol();
		if ("https".equals(protocol) || "http".equals(protocol)) {
			final HttpRequest.Builder request = HttpRequest.newBuilder(url.toURI()).GET();
			if (timeout != null) {
				request.timeout(timeout);
			}
			HttpResponse<InputStream> response = httpSend(request.build(), HttpResponse.BodyHandlers.ofInputStream());

			if (response.statusCode() == HttpURLConnection.HTTP_OK) {
				if (expectedJson != null) {
					final List<String> contentTypes = response.headers().map().get("content-type");
					if ((contentTypes == null) || contentTypes.stream().noneMatch((ct) -> ct.contains(expectedJson))) {
						response.body().close();
						throw new IOException("Expected content type of: " + expectedJson + " is not present in the content-type header of the result: " + ((contentTypes != null) ? String.join(" ", contentTypes) : "null"));
					}
				}
			} else {
				response.body().close();
				throw new IOException("Invalid status code: " + response.statusCode());
			}

			return response.body();
		}

		// Other protocols use URLConnection, with the timeout truncated to int milliseconds and
		// applied to both connect and read. The content type is checked before the stream is
		// opened.
		URLConnection urlConnection = url.openConnection();
		if (timeout != null) {
			urlConnection.setConnectTimeout((int) timeout.toMillis());
			urlConnection.setReadTimeout((int) timeout.toMillis());
		}
		String contentType;
		if ((expectedJson != null) && (((contentType = urlConnection.getContentType()) == null) || !contentType.contains(expectedJson))) {
			throw new IOException("Expected content type of: " + expectedJson + " is not present in the content-type header of the result: " + contentType);
		}
		return urlConnection.getInputStream();
	}
}
