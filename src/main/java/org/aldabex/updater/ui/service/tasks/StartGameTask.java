/*
 * Logs in through a configured token API, then checks the game files and starts the game
 * executable with the returned credentials as arguments. Failures are reported in error windows on
 * the JavaFX thread. call() runs the token request as a subtask through runTaskAndGet. It then
 * either maps the API error code to a bilingual message or passes the auth values to launchL2Exe.
 * launchL2Exe checks the executable and localization files and can run a size-based file check. It
 * then copies the chosen language file over Localization.ini, starts the process and may schedule
 * the updater's shutdown.
 */
package org.aldabex.updater.ui.service.tasks;

import java.io.File;
import java.io.IOException;
import java.lang.System.Logger.Level;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

import javax.json.JsonObject;

import org.aldabex.updater.commons.util.Util;
import org.aldabex.updater.commons.util.concurrent.ThreadPool;
import org.aldabex.updater.ui.AutoUpdaterUI;
import org.aldabex.updater.ui.Util.APIErrorCode;
import org.aldabex.updater.ui.config.AppConfig;

public class StartGameTask extends MultiTask<Void> {
	private static final System.Logger LOGGER = System.getLogger(StartGameTask.class.getName());
	/**
	 * These paths are resolved once, when the class loads, so later changes to AppConfig values
	 * are not seen by them.
	 */
	private static final Path L2_EXE_PATH = AppConfig.getLaunchPath().resolve(AppConfig.getSystemFolderPath()).resolve(AppConfig.getL2ExeName());
	private static final Path MULTILANG_EN_PATH = AppConfig.getLaunchPath().resolve(AppConfig.getSystemFolderPath()).resolve("Localization-e.ini");
	private static final Path MULTILANG_RU_PATH = AppConfig.getLaunchPath().resolve(AppConfig.getSystemFolderPath()).resolve("Localization-ru.ini");
	private static final Path MULTILANG_LOCALIZATION = AppConfig.getLaunchPath().resolve(AppConfig.getSystemFolderPath()).resolve("Localization.ini");

	/**
	 * The credentials are only forwarded to the token subtask; the stage owns the error windows
	 * and is closed when a game-file check fails.
	 */
	private final String username;
	private final String password;
	private final Stage stage;

	public StartGameTask(String username, String password, Stage stage) {
		this.username = username;
		this.password = password;
		this.stage = stage;
	}

	@Override
	protected Void call() throws Exception {

		String apiUrl = AppConfig.loginTokenAPIUrl();

		// With no token API configured, the game is started without login arguments.
		if (apiUrl != null) {
			// LOGIN REQUEST
			JsonObject resultObject = runTaskAndGet(new GetGameLoginTokenTask(new URL(apiUrl), username, password, stage));
			// javax.json returns null here when the response has no "result" object; it is only
			// read when "ok" is true.
			JsonObject jsonResultObject = resultObject.getJsonObject("result");
			// A missing "error" key becomes -1; a non-numeric value makes parseInt throw, which
			// fails the task and is logged by failed().
			int errorCode = Integer.parseInt(resultObject.getString("error", "-1"));
			APIErrorCode apiErrorCode = APIErrorCode.getByErrorCode(errorCode);
			// CHECK LOGIN
			if (resultObject.getBoolean("ok", false)) {
				// These two reads have no default, so a successful login always hands non-null
				// account and password values to launchL2Exe; serverIP may be null, and then no ip
				// argument is passed.
				String authProviderCode = jsonResultObject.getString("authProviderCode");
				String authnToken = jsonResultObject.getString("authnToken");
				String serverIp = jsonResultObject.getString("serverIP", null);

				updateMessage("Login successful. Starting the game.");
				// LAUNCH L2.EXE
				launchL2Exe(authProviderCode, authnToken, serverIp);
			} else {
				// LOGIN ERROR
				boolean isEnglish = Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH").contains("LANGUAGE_ENGLISH");
				// Handle various error codes.
				switch (apiErrorCode) {
					// A wrong-format response falls through and gets the same message as wrong
					// credentials.
					case WRONG_FORMAT:
					case WRONG_USERNAME_OR_PASSWORD: {
						showMessage(isEnglish ? "Invalid account or password." : "Неверное имя аккаунта / пароль.");
						break;
					}
					// All three ban codes share one message, which also shows the numeric code to
					// the user.
					case ACCOUNT_BANNED:
					case IP_BANNED:
					case HWID_BANNED: {
						showMessage(isEnglish ? String.format("Sorry, but you are restricted from our services. (Code: %s)", errorCode)
								: String.format("Сожалеем, но у вас ограниченный доступ к нашим услугам. (Code: %s)", errorCode));
						break;
					}
					case ACCOUNT_NOT_ACTIVATED: {
						showMessage(isEnglish ? "The account is not activated. Check your email to activate your account."
								: "Данный аккаунт не подтвержден. Пожалуйста, проверьте электронную почту, чтобы активировать его.");
						break;
					}
					case MAINTENANCE_ACTIVE: {
						showMessage(isEnglish ? "Server is currently under maintenance, please try again later."
								: "В данный момент на сервере проводятся профилактические работы. Пожалуйста, попробуйте позже.");
						break;
					}
					case ALL_SERVERS_OFFLINE: {
						showMessage(isEnglish ? "Game servers are currently offline at this moment, please try again later."
								: "В данный момент сервер недоступен. Пожалуйста, попробуйте позже.");
						break;
					}
					// This is the only case that asks the error window to show the updater
					// download link.
					case UPDATER_IS_OUTDATED: {
						showMessage(isEnglish ? "Your version of L2Ertheia Updater is out of date. Please, update to the latest version."
								: "Ваша версия L2Ertheia Updater устарела. Пожалуйста, обновитесь до последней версии.", true, AppConfig.getUpdaterDownloadLink());
						break;
					}
					// This case also covers codes that the enum does not map to a named case; the
					// whole response is logged for diagnosis.
					default: {
						showMessage(isEnglish ? "Unspecified error, please try again later." : "Неизвестная ошибка. Пожалуйста, попробуйте позже.");
						LOGGER.log(Level.ERROR, "Unknown error state, errorCode: {}, APIErrorCode: {}, APIResponse: {}", errorCode, apiErrorCode, resultObject);
						break;
					}
				}
			}
		} else {
			// With all three values null, launchL2Exe starts the executable with no arguments.
			launchL2Exe(null, null, null);
		}

		// The result is Void; the outcome shows only through messages and the started process.
		return null;
	}

	@Override
	public void cancelled() {
		super.cancelled();
		LOGGER.log(Level.INFO, "Start game task for username: {} has been cancelled.", username);
	}

	@Override
	public void failed() {
		super.failed();
		LOGGER.log(Level.WARNING, "Start game task for username: {} has failed.", username, getException());
	}

	/**
	 * Checks the game files, switches the localization file if enabled and launches the L2.exe process with the specified command parameters (if provided).
	 * 
	 * @param account
	 *            - Auth provider code passed as account
	 * @param password
	 *            - Auth token passed as password
	 * @param ip
	 *            - Server IP Address
	 * @return an instance of started process, or null if a check or the localization copy failed.
	 * @throws IOException
	 *             if a file size cannot be read or the process cannot be started
	 */
	private Process launchL2Exe(String account, String password, String ip) throws IOException {
		boolean isEnglish = Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH").contains("LANGUAGE_ENGLISH");
		// Every check sets this one flag, so any number of failures produces a single "corrupted"
		// message.
		boolean hasGameFileError = false;

		// Check for L2Exe existence.
		if (Files.notExists(L2_EXE_PATH)) {
			LOGGER.log(Level.ERROR, "Missing exe path, the path is: " + L2_EXE_PATH);
			hasGameFileError = true;
		}

		// Check for MULTILANG Localization Files Existence.
		if (AppConfig.getMultilangEnabled() && (Files.notExists(MULTILANG_EN_PATH) || Files.notExists(MULTILANG_RU_PATH))) {
			LOGGER.log(Level.ERROR, "MULTILANG: Missing Localization file(s)!");
			hasGameFileError = true;
		}

		// Check for FileGuard (Simple File Length Detection) if it is an enabled feature at all.
		if (AppConfig.enableFileGuard() && !hasGameFileError) {
			long beginFileGuardTime = System.currentTimeMillis();
			LOGGER.log(Level.INFO, "FileGuard is enabled, checking files...");
			String guardedFiles = AppConfig.getFileGuardFileList();
			StringTokenizer filesQueue = new StringTokenizer(guardedFiles, ";");
			while (filesQueue.hasMoreTokens()) {
				// The first character of every entry is dropped; StringTokenizer skips empty
				// tokens, so each entry has at least one character.
				String fileToSearch = filesQueue.nextToken().substring(1);
				Path targetPath;

				// Entries containing \ are folder\file paths
				if (fileToSearch.contains("\\")) {
					StringTokenizer mapPath = new StringTokenizer(fileToSearch, "\\");
					// Only the first two segments are used: "a\b\c" resolves to launch/a/b, and
					// "c" is ignored.
					targetPath = AppConfig.getLaunchPath().resolve(mapPath.nextToken()).resolve(mapPath.nextToken());
				} else // If not contain \, it's a file in the launch folder
				{
					targetPath = AppConfig.getLaunchPath().resolve(fileToSearch);
				}

				// The file must exist; files other than .htm must be at least 91 bytes.
				if (!targetPath.toFile().exists() || Files.size(targetPath) < 91 && !targetPath.toString().contains(".htm")) {
					hasGameFileError = true;
					LOGGER.log(Level.INFO, "FileGuard found missing file! Missing file: {} ", targetPath);
					break;
				}

			}
			if (!hasGameFileError) {
				LOGGER.log(Level.INFO, "FileGuard successfuly finished check, it takes {} miliseconds!", System.currentTimeMillis() - beginFileGuardTime);
			}

		}// End FileGuard checks
			// Handle any errors occur.
		if (hasGameFileError) {
			// Close the updater window.
			Platform.runLater(stage::close);
			// Closing the stage and showing the message are both queued on the FX thread in that
			// order; the method then returns without launching.
			if (isEnglish) {
				showMessage("Game files corrupted! Please run a full check from launcher.");
			} else {
				showMessage("Игровые файлы повреждены! Пожалуйста, запустите полную проверку игровых файлов.");
			}
			return null;
		}

		// The localization file is switched only after every check has passed.
		if (AppConfig.getMultilangEnabled()) {
			// Change Localization File.
			String localizationFileName = "";
			Path localizationFilePath = null;
			// Determine which one to copy
			String selectedLanguage = Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH");
			// An exact match is needed here, unlike the contains test for messages, so an
			// unexpected value such as "LANGUAGE_ENGLISH_X" gets English text but falls into the
			// unknown-language branch.
			if (selectedLanguage.equals("LANGUAGE_ENGLISH")) {
				localizationFileName = "Localization-e.ini";
				localizationFilePath = MULTILANG_EN_PATH;
			} else if (selectedLanguage.equals("LANGUAGE_RUSSIA")) {
				localizationFileName = "Localization-ru.ini";
				localizationFilePath = MULTILANG_RU_PATH;
			} else {
				if (isEnglish) {
					showMessage("Something went wrong! Please rerun the launcher!");
				} else {
					showMessage("Что-то пошло не так! Пожалуйста перезапустите программу!");
				}
				LOGGER.log(Level.ERROR, "MULTILANG: Selected unknown language: " + selectedLanguage);
				return null;
			}

			File localizationFile = localizationFilePath.toFile();

			// A directory at the path is rejected just like a missing file.
			if (localizationFile.exists() && !localizationFile.isDirectory()) {
				try {
					// REPLACE_EXISTING overwrites Localization.ini on every launch, so the last
					// selected language takes effect.
					Files.copy(localizationFile.toPath(), MULTILANG_LOCALIZATION, StandardCopyOption.REPLACE_EXISTING);
					LOGGER.log(Level.INFO, "MULTILANG: Sucessfully changed localization file to " + selectedLanguage);
				} catch (IOException e) {
					if (isEnglish) {
						showMessage("Something went wrong! Please rerun the launcher!");
					} else {
						showMessage("Что-то пошло не так! Пожалуйста перезапустите программу!");
					}
					LOGGER.log(Level.ERROR, "MULTILANG: Error: " + e.getMessage());
					return null;
				}
			} else {
				if (isEnglish) {
					showMessage("Something went wrong! Please rerun the launcher!");
				} else {
					showMessage("Что-то пошло не так! Пожалуйста перезапустите программу!");
				}
				LOGGER.log(Level.ERROR, "MULTILANG: language file doest exists! Requested file name: " + localizationFileName);
				return null;
			}

		}
		Process l2ExeProcess;
		// A non-null value in any of the three selects the argument form; without an ip, only
		// account and password are passed.
		if (account != null || password != null || ip != null) {
			if (ip != null) {
				// Each argument is a separate list entry, so no shell quoting is involved.
				l2ExeProcess = new ProcessBuilder(L2_EXE_PATH.toString(), "account=" + account, "password=" + password, "ip=" + ip).start();
			} else {
				l2ExeProcess = new ProcessBuilder(L2_EXE_PATH.toString(), "account=" + account, "password=" + password).start();
			}
		} else {
			l2ExeProcess = new ProcessBuilder(L2_EXE_PATH.toString()).start();
		}

		// The interval is in milliseconds; zero or a negative value keeps the updater open.
		int closeLauncherInterval = AppConfig.getCloseLauncherIntervalAfterExecutableLaunch();
		if (closeLauncherInterval > 0) {
			ThreadPool.schedule(AutoUpdaterUI::shutdown, closeLauncherInterval, TimeUnit.MILLISECONDS);
		}
		// call() ignores this return value.
		return l2ExeProcess;
	}

	/**
	 * Messages shown without a link go through the three-argument overload with the link turned
	 * off.
	 */
	private void showMessage(String message) {
		showMessage(message, false, null);
	}

	/**
	 * The task runs off the JavaFX application thread, so the error window has to be created
	 * through Platform.runLater.
	 */
	private void showMessage(String message, boolean showDownloadLink, String urlPage) {
		Platform.runLater(() -> AutoUpdaterUI.showErrorWindow(stage, message, showDownloadLink, urlPage));
	}

}
