/*
 * Requests a game login token from an API by posting credentials as JSON and returns the parsed
 * JSON reply. call() sends the username, password, a machine fingerprint and the updater version
 * with a 15 second timeout. failed() maps the exception text to a user-facing message and shows it
 * in an error window over the given stage.
 */
package org.aldabex.updater.ui.service.tasks;

import static java.lang.System.Logger.Level.ERROR;
import static java.lang.System.Logger.Level.INFO;
import static java.lang.System.Logger.Level.WARNING;

import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;

import javafx.concurrent.Task;
import javafx.stage.Stage;

import javax.json.JsonObject;
import javax.json.JsonReader;

import org.aldabex.updater.commons.util.Util;
import org.aldabex.updater.ui.AutoUpdaterUI;
import org.aldabex.updater.ui.NetClients;
import org.aldabex.updater.ui.config.AppConfig;

public class GetGameLoginTokenTask extends Task<JsonObject>
{
	private static final System.Logger LOGGER = System.getLogger(GetGameLoginTokenTask.class.getName());
	private final URL apiUrl;
	private final String username;
	private final String password;
	/**
	 * Unlike the other arguments, the stage is not null-checked; it is only passed to the error
	 * window.
	 */
	private final Stage stage;

	public GetGameLoginTokenTask(URL apiUrl, String username, String password, Stage stage)
	{
		this.apiUrl = Objects.requireNonNull(apiUrl);
		this.username = Objects.requireNonNull(username);
		this.password = Objects.requireNonNull(password);
		this.stage = stage;
	}

	@Override
	protected JsonObject call() throws Exception
	{
		LOGGER.log(INFO, "Trying to get game login token from API for username: {}", username);
		updateMessage("Acquiring login token, please wait...");

		// The reader is closed by try-with-resources after one object is read; a timeout or error
		// status surfaces as an exception and routes to failed().
		try(final JsonReader jsonReader = NetClients.httpSendPostJson(apiUrl, Map.of("username", username, "password", password, "FP", Util.getFingerPrint(), "updater_version", AppConfig.getUpdaterVersion()), Duration.ofMillis(15000)))
		{
			return jsonReader.readObject();
		}
	}

	@Override
	protected void failed()
	{
		LOGGER.log(WARNING, "Acquiring game login token from API for username: {} has failed.", username, getException());
		String errorMessage = null;
		Throwable exception = getException();
		if (exception != null)
		{
			// Cases are chosen by searching the exception's toString() text, first for connect
			// failures, then for a 401 status; anything else gets a generic text and is logged at
			// ERROR.
			if (exception.toString().contains("HttpConnectTimeout") || exception.toString().contains("ConnectException"))
			{
				errorMessage = "The server is unavailable on this moment, please try it again later.";
			}
			else if (exception.toString().contains("Invalid status code: 401"))
			{
				errorMessage = "Invalid account / password or account is banned.";
			}
			else
			{
				errorMessage = "Unhandled error, please try again later or contact support.";
				LOGGER.log(ERROR, exception.getMessage());
			}
		}
		// When no exception was recorded, a null message is passed to the window.
		AutoUpdaterUI.showErrorWindow(stage, errorMessage);
	}

	@Override
	public void cancelled()
	{
		LOGGER.log(INFO, "Acquiring game login token from API for username: {} has been cancelled.", username);
	}
}
