/*
 * Runs the launcher window: it fills the labels, binds the status label and progress bar to a
 * CheckFilesService, starts the shared version-list fetch, and decides at start-up whether a full
 * file check is needed. A check goes through startFileUpdate, which either runs startFileUpdateNow
 * at once or leaves it as the follow-up of a fresh version-list fetch. The version list and the
 * selected version type are volatile fields. updateVersionList writes them when a fetch succeeds,
 * onVersionTypeSelect changes the type, and startFileUpdateNow reads them. The start button opens
 * a login view in the stored language or starts the game directly. The language buttons store a
 * choice and restart the UI.
 */
package org.aldabex.updater.ui.controller;

import java.io.File;
import java.lang.System.Logger;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.aldabex.updater.commons.model.version.VersionList;
import org.aldabex.updater.commons.model.version.VersionListEntry;
import org.aldabex.updater.commons.util.Util;
import org.aldabex.updater.ui.AutoUpdaterUI;
import org.aldabex.updater.ui.config.AppConfig;
import org.aldabex.updater.ui.config.ThemeConfig;
import org.aldabex.updater.ui.service.CheckFilesService;
import org.aldabex.updater.ui.service.tasks.StartGameTask;

public class LauncherViewController implements Initializable {
	/**
	 * Installer path, resolved once at class load from the launch path and the system folder.
	 */
	private static final Path VCREDIST_PATH = AppConfig.getLaunchPath().resolve(AppConfig.getSystemFolderPath()).resolve("vcredist_x86.exe");
	private static final System.Logger LOGGER = System.getLogger(LauncherViewController.class.getName());

	@FXML
	private Label title;
	@FXML
	private Pane topPane;
	@FXML
	private Label statusLabel;
	@FXML
	private ProgressBar totalProgress;
	@FXML
	private Button checkFilesButton;
	@FXML
	private Button startButton;
	@FXML
	private Button cancelButton;
	@FXML
	private Button exitButton;
	@FXML
	private Button minimizeButton;
	@FXML
	private Button discordButton;
	@FXML
	private Button facebookButton;
	@FXML
	private Button instagramButton;
	@FXML
	private Button youtubeButton;
	@FXML
	private Button websiteButton;
	@FXML
	private Button forumButton;
	@FXML
	private Button enLanguageButton;
	@FXML
	private Button ruLanguageButton;
	@FXML
	private ComboBox<VersionListEntry> versionTypeSelectBox;
	@FXML
	private Label copyright;

	/**
	 * Replaced as a whole object on each successful fetch and read once into a local by
	 * startFileUpdateNow, so a check always pairs one list with one type.
	 */
	private volatile VersionList currentVersionList;
	private volatile String currentVersionType;

	private CheckFilesService checkFilesService;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// A UI restart already forces a full check; the elapsed-time and moved-folder tests below
		// can only add to it, never clear it.
		boolean needFullCheck = AutoUpdaterUI.INSTANCE.isRestarted();

		if (title != null) {
			this.title.setText(ThemeConfig.getTitle());
		}

		if (copyright != null) {
			this.copyright.setText(ThemeConfig.getCopyright());
		}

		if (versionTypeSelectBox != null) {
			versionTypeSelectBox.setConverter(new StringConverter<VersionListEntry>() {
				@Override
				public String toString(VersionListEntry object) {
					return (object != null) ? object.getSelectableName() : null;
				}

				@Override
				public VersionListEntry fromString(String string) {
					// NO-OP
					return null;
				}
			});
		}

		// This text shows only until the bind to the service message below takes over the label.
		statusLabel.setText(AppConfig.getWelcomeMessage());

		cancelButton.setDisable(true);
		checkFilesButton.setDisable(true);
		startButton.setDisable(true);

		checkFilesService = new CheckFilesService();
		statusLabel.textProperty().bind(checkFilesService.messageProperty());
		totalProgress.progressProperty().bind(checkFilesService.progressProperty());

		AutoUpdaterUI.FETCH_VERSION_LIST_SERVICE.start();

		if (AppConfig.autoStartUpdate()) {
			// At this point no version list is held yet, so this call defers the quick check until
			// the fetch started above succeeds; the buttons stay disabled meanwhile.
			startFileUpdate(false, true);
		} else {
			checkFilesButton.setDisable(false);
			startButton.setDisable(false);
		}

		// Force a full check if the configured number of hours has passed since the last one.
		final long lastTimeFullCheckInHours = AppConfig.getForceFullCheckTime();
		if (lastTimeFullCheckInHours > 0) {
			// With no stored time the value is 0, so the elapsed time since the epoch exceeds any
			// realistic interval and a full check follows.
			final long lastTimeFullCheck = Util.getRegistryRoot().getLong("LastTimeFullCheck", 0);
			final Date date = new Date(lastTimeFullCheck);
			final String formattedDate = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);

			// The setting is in hours: for 24 the limit is 24*60*60*1000 = 86,400,000 ms, so a
			// last full check 25 hours ago passes the test.
			if (System.currentTimeMillis() - lastTimeFullCheck > (lastTimeFullCheckInHours * 60 * 60 * 1000)) {
				LOGGER.log(Logger.Level.INFO, "Starting full check, last time full checked at: " + formattedDate);
				needFullCheck = true;
			} else {
				LOGGER.log(Logger.Level.INFO, "Skipping full check, last time full checked at: " + formattedDate);
			}
		}

		AutoUpdaterUI.FETCH_VERSION_LIST_SERVICE.addOnSucceeded(e -> {
			// Runs for every successful fetch, including the ones startFileUpdate later restarts,
			// so the list and the combo box are refreshed each time.
			updateVersionList((VersionList) e.getSource().getValue());
		});

		AutoUpdaterUI.FETCH_VERSION_LIST_SERVICE.addOnFailed(e -> LOGGER.log(Logger.Level.WARNING, "Failed to update version list!"));

		if (AppConfig.getMultilangEnabled()) {
			// Only LANGUAGE_ENGLISH and LANGUAGE_RUSSIA are recognised. With no value stored,
			// English is stored in this window. An unknown value is rewritten to English without
			// changing the buttons.
			final String language = Util.getRegistryRoot().get("Language", null);
			if (language == null) {
				this.enLanguageButton.setDisable(true);
				Util.getRegistryRoot().put("Language", "LANGUAGE_ENGLISH");
				LOGGER.log(Logger.Level.INFO, "MULTILANG: No language settings not found, setting default language to English.");
			} else if (language.equals("LANGUAGE_ENGLISH")) {
				this.enLanguageButton.setDisable(true);
				LOGGER.log(Logger.Level.INFO, "MULTILANG: Language loaded from registry, language set: " + language);
			} else if (language.equals("LANGUAGE_RUSSIA")) {
				this.ruLanguageButton.setDisable(true);
				LOGGER.log(Logger.Level.INFO, "MULTILANG: Language loaded from registry, language set: " + language);
			} else {
				LOGGER.log(Logger.Level.WARNING, "MULTILANG: Wrong language: " + language + ", language has been corrected to English");
				Util.getRegistryRoot().put("Language", "LANGUAGE_ENGLISH");
			}
			// This path is relative to the working directory, unlike the other paths that are
			// resolved against AppConfig.getLaunchPath(), and the file is removed on every launch
			// while multilang is on.
			final File localizationFile = new File("System/Localization.ini");
			if (localizationFile.delete()) {
				LOGGER.log(Logger.Level.INFO, "MULTILANG: No language settings found, setting default language to English.");
			} else {
				LOGGER.log(Logger.Level.WARNING, "MULTILANG: Language file cannot be deleted! Exists: " + localizationFile.exists());
			}
		}

		// The absolute working directory is compared as a string with the stored CLIENT_FOLDER;
		// any difference, even only in spelling, counts as a moved client and forces a full check.
		final String currentDir = Paths.get("").toAbsolutePath().toString();
		final String installDir = Util.getRegistryRoot().get("CLIENT_FOLDER", null);
		if (installDir == null) {
			LOGGER.log(Logger.Level.WARNING, "No current client folder found, client folder has been set to: " + currentDir);
			Util.getRegistryRoot().put("CLIENT_FOLDER", currentDir);
		} else if (currentDir.equals(installDir)) {
			LOGGER.log(Logger.Level.INFO, "Client folder found and it match with registry.");
		} else {
			LOGGER.log(Logger.Level.WARNING, "Client folder has been changed, starting forced full check!");
			Util.getRegistryRoot().put("CLIENT_FOLDER", currentDir);
			needFullCheck = true;
		}

		// Start version check
		if (needFullCheck) {
			startFileUpdate(true, false);
		}
	}

	private void updateVersionList(VersionList newVersionList) {
		LOGGER.log(Logger.Level.INFO, "Version List updated. Version types set to: {}",
						newVersionList.getEntries().stream().map(VersionListEntry::getType).collect(Collectors.joining(", ")));

		// A stored type wins over the list default and is not checked here; startFileUpdateNow
		// rejects it later if the list no longer offers it.
		String newVersionType = Util.getRegistryRoot().get("VersionType", null);
		if (newVersionType == null) {
			newVersionType = newVersionList.getDefaultSelectableEntry().map(VersionListEntry::getType).orElse(null);
			LOGGER.log(Logger.Level.INFO, "No registry setting for version type found. Using the default version type: {}", newVersionType);
		}

		this.currentVersionList = newVersionList;
		this.currentVersionType = newVersionType;

		updateVersionTypeSelectBox(newVersionType, newVersionList);
	}

	private void updateVersionTypeSelectBox(String versionType, VersionList versionList) {
		if (versionTypeSelectBox == null) {
			return;
		}

		// Set the current value
		versionTypeSelectBox.setValue(versionList.getSelectableEntryByVersionType(versionType).orElse(null));

		// Update available values from version list.
		versionTypeSelectBox.getItems().clear();
		LOGGER.log(Logger.Level.INFO, "Cleared version list select button items.");
		for (VersionListEntry entry : versionList.getSelectableEntries()) {
			versionTypeSelectBox.getItems().add(entry);
			LOGGER.log(Logger.Level.INFO, "Added version list select box item: {}.", entry);
		}
	}

	@FXML
	private void onCheckFiles(ActionEvent e) {
		// Remove the configured setting files before a full check
		if (AppConfig.deleteSettingFileOnFullCheck()) {
			LOGGER.log(Logger.Level.INFO, "Delete setting files on full check is activated, trying to delete ...");
			final String deleteSettingFilesList = AppConfig.getDeleteSettingFilesList();
			// Entries are separated by ';' and StringTokenizer skips empty ones, so "a.ini;;b.ini"
			// deletes two files, each resolved against the launch path.
			final StringTokenizer tokenizer = new StringTokenizer(deleteSettingFilesList, ";");
			while (tokenizer.hasMoreTokens()) {
				final Path settingFilePath = AppConfig.getLaunchPath().resolve(tokenizer.nextToken());
				final File settingFile = settingFilePath.toFile();
				if (settingFile.exists()) {
					if (settingFile.delete()) {
						LOGGER.log(Logger.Level.INFO, "Deleting setting file {}.", settingFile.getName());
						continue;
					}
					LOGGER.log(Logger.Level.INFO, "Cant remove setting file, unknown reason!", settingFile.getName());
					continue;
				}
				LOGGER.log(Logger.Level.INFO, "Cant remove setting file, file doest not exists", settingFilePath);
			}
		}
		// The check is full and cancellable, unlike the automatic start-up check, which cannot be
		// cancelled.
		startFileUpdate(true, true);
	}

	/**
	 * If no list is held yet or the fetch interval has passed, the check is deferred until the
	 * fetch succeeds. A fetch that is already scheduled or running is left alone; only the
	 * follow-up action is set.
	 */
	private void startFileUpdate(boolean isFullCheck, boolean allowCancel) {
		// Check if version list needs update
		if ((this.currentVersionList == null) || AutoUpdaterUI.FETCH_VERSION_LIST_SERVICE.isTimePassedSinceLastStart(AppConfig.fetchVersionListInterval())) {
			// Update VersionList & VersionType
			if ((AutoUpdaterUI.FETCH_VERSION_LIST_SERVICE.getState() != Worker.State.SCHEDULED) && (AutoUpdaterUI.FETCH_VERSION_LIST_SERVICE.getState() != Worker.State.RUNNING)) {
				AutoUpdaterUI.FETCH_VERSION_LIST_SERVICE.restart();
			}

			AutoUpdaterUI.FETCH_VERSION_LIST_SERVICE.setRunNextOnSuccess(e -> {
				startFileUpdateNow(isFullCheck, allowCancel);
			});

			return;
		}

		// The list is present and fresh enough, so the check starts without fetching.
		startFileUpdateNow(isFullCheck, allowCancel);
	}

	private void startFileUpdateNow(boolean isFullCheck, boolean allowCancel) {
		// Using local fields to make sure those aren't changed while checking files
		final VersionList versionList = this.currentVersionList;
		final String versionType = this.currentVersionType;

		// Check versionList
		if ((versionType == null) || versionType.isEmpty() || !versionList.hasSelectableVersionType(versionType)) {
			LOGGER.log(Logger.Level.WARNING, "Cannot check files! Failed to select version type for which to check files for! versionType: {}", versionType);
			onFileUpdateVersionTypeFail(versionType);
			return;
		}

		checkFilesButton.setDisable(true);
		startButton.setDisable(true);
		// Without allowCancel the cancel button stays disabled, so the start-up full check has to
		// run to its end.
		if (allowCancel) {
			cancelButton.setDisable(false);
		}

		checkFilesService.setRootPath(AppConfig.getLaunchPath());
		checkFilesService.setVersionList(versionList);
		checkFilesService.setVersionType(versionType);
		// The setting picks, for each entry, whether the test or the live version is compared
		// against the files.
		checkFilesService.setVersionGetter(AppConfig.useTestVersion() ? VersionListEntry::getTestVersion : VersionListEntry::getLiveVersion);
		checkFilesService.setFullCheck(isFullCheck);

		// The same handler covers success and failure and goes through Platform.runLater, so the
		// buttons are re-enabled on the FX thread; cancellation is handled by onCancel instead.
		EventHandler<WorkerStateEvent> handler = e -> Platform.runLater(() -> {
			checkFilesButton.setDisable(false);
			startButton.setDisable(false);
			cancelButton.setDisable(true);
		});
		checkFilesService.setOnSucceeded(handler);
		checkFilesService.setOnFailed(handler);

		try {
			checkFilesService.restart();
		} catch (Exception e) {
			LOGGER.log(Logger.Level.ERROR, "Failed to initialize CheckFilesTask.", e);
			onFileUpdateInitializeFailed(e);
		}

		if (isFullCheck) {
			// The time is stored when the check is launched, not when it finishes, so the
			// forced-check interval counts from here even if the check is cancelled or fails.
			Util.getRegistryRoot().putLong("LastTimeFullCheck", System.currentTimeMillis());
		}
	}

	@FXML
	private void onStart(ActionEvent e) {
		// Check and install vcredist exe
		checkAndInstallVcredist();

		// Login required, switch to another view.
		if (AppConfig.loginTokenAPIUrl() != null) {
			// Any stored language other than LANGUAGE_ENGLISH picks the Russian view; with nothing
			// stored the English view is used.
			final String language = Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH");
			String fxmlView;
			if (language.equals("LANGUAGE_ENGLISH")) {
				fxmlView = "LoginView_en.fxml";
			} else {
				fxmlView = "LoginView_ru.fxml";
			}
			AutoUpdaterUI.showNewWindow(AutoUpdaterUI.INSTANCE, (Stage) ((Node) e.getSource()).getScene().getWindow(), fxmlView);
			return;
		}

		// No login required, just start game.
		new StartGameTask(null, null, (Stage) ((Node) e.getSource()).getScene().getWindow()).run();
	}

	private void checkAndInstallVcredist() {
		// Once the flag is stored the installer is never run again; if the process fails to start,
		// the flag stays unset and the next start tries again.
		if (!Util.getRegistryRoot().getBoolean("FVCREDIST_FORCE", false)) {
			try {
				// start() only launches the installer with "/Q" and does not wait, so success is
				// logged and stored as soon as the process exists.
				new ProcessBuilder(VCREDIST_PATH.toString(), "/Q").start();
				LOGGER.log(Logger.Level.INFO, "vcredist_x86 installed successfully!");
				Util.getRegistryRoot().putBoolean("FVCREDIST_FORCE", true);
			} catch (Exception ex) {
				LOGGER.log(Logger.Level.INFO, "vcredist_x86 failed to install! " + ex);
			}
		}
	}

	private void onFileUpdateVersionTypeFail(String versionType) {
		AutoUpdaterUI.showErrorWindow(null, "The selected version type " + versionType + " is incorrect. Please try again later.", true, null);
	}

	private void onFileUpdateInitializeFailed(Exception e) {
		final Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle("Failed to update!");
		alert.setHeaderText("ERROR!");
		String text = null;
		// With a null exception the alert keeps its default content text.
		if (e != null) {
			text = "Failed to initialize file check task!" + System.lineSeparator();
			text += Util.getExceptionMessageAppendable(e);
		}
		if (text != null) {
			alert.setContentText(text);
		}
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		alert.showAndWait();
	}

	private boolean onVersionTypeChangingQuestion() {
		final Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Changing servers requires full client update. Would you like to continue?", ButtonType.YES, ButtonType.NO);

		alert.setTitle("Confirm server change.");
		alert.setHeaderText(null);
		alert.setGraphic(null);
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		alert.showAndWait();

		// Closing the dialog without choosing gives a result other than YES, which counts as
		// declining.
		return (alert.getResult() == ButtonType.YES);
	}

	@FXML
	private void onCancel(ActionEvent e) {
		// Clears any check waiting for a fetch to finish, so a cancel also stops a deferred check
		// from starting later.
		AutoUpdaterUI.FETCH_VERSION_LIST_SERVICE.setRunNextOnSuccess(null);
		Optional.ofNullable(checkFilesService).ifPresent(Service::cancel);
		cancelButton.setDisable(true);
		checkFilesButton.setDisable(false);
		startButton.setDisable(false);
	}

	@FXML
	private void onExit(ActionEvent e) {
		AutoUpdaterUI.shutdown();
	}

	@FXML
	private void onMinimize(ActionEvent e) {
		Button thisButton = (Button) e.getSource();
		Stage stage = (Stage) thisButton.getScene().getWindow();
		stage.setIconified(true);
	}

	@FXML
	private void onDiscord(ActionEvent e) {
		Util.openUrlInWebBrowser(AppConfig.getDiscordURL());
	}

	@FXML
	private void onFacebook(ActionEvent e) {
		Util.openUrlInWebBrowser(AppConfig.getFacebookURL());
	}

	@FXML
	private void onInstagram(ActionEvent e) {
		Util.openUrlInWebBrowser(AppConfig.getInstagramURL());
	}

	@FXML
	private void onYoutube(ActionEvent e) {
		Util.openUrlInWebBrowser(AppConfig.getYoutubeURL());
	}

	@FXML
	private void onWebsite(ActionEvent e) {
		Util.openUrlInWebBrowser(AppConfig.getWebsiteURL());
	}

	@FXML
	private void onForum(ActionEvent e) {
		Util.openUrlInWebBrowser(AppConfig.getForumURL());
	}

	@FXML
	private void onEnLanguage(ActionEvent e) {
		// The pressed language button is disabled so it always marks the active language, matching
		// what initialize sets from the stored value.
		enLanguageButton.setDisable(true);
		ruLanguageButton.setDisable(false);

		Util.getRegistryRoot().put("Language", "LANGUAGE_ENGLISH");

		LOGGER.log(Logger.Level.INFO, "MULTILANG: Language has been swtiched to: LANGUAGE_ENGLISH");
		// Passes null because onCancel never reads its event; work in progress is stopped before
		// the UI restarts.
		this.onCancel(null);
		AutoUpdaterUI.INSTANCE.restart();
	}

	@FXML
	private void onRuLanguage(ActionEvent e) {
		ruLanguageButton.setDisable(true);
		enLanguageButton.setDisable(false);

		Util.getRegistryRoot().put("Language", "LANGUAGE_RUSSIA");

		LOGGER.log(Logger.Level.INFO, "MULTILANG: Language has been swtiched to: LANGUAGE_RUSSIA");
		this.onCancel(null);
		AutoUpdaterUI.INSTANCE.restart();
	}

	@FXML
	private void onVersionTypeSelect(ActionEvent e) {
		if (!(e.getSource() instanceof ComboBox)) {
			return;
		}

		VersionList versionList = this.currentVersionList;
		if (versionList == null) {
			return;
		}

		final ComboBox<VersionListEntry> cb = (ComboBox<VersionListEntry>) e.getSource();
		final VersionListEntry newValue = cb.getSelectionModel().getSelectedItem();
		// Picking the type already in use does nothing, which also ends the action that
		// re-selecting the old entry below fires.
		if ((newValue != null) && (Objects.equals(this.currentVersionType, newValue.getType()))) {
			// Value returned to old one
			return;
		} else if ((newValue != null) && (!versionList.hasSelectableVersionType(newValue.getType()))) {
			LOGGER.log(Logger.Level.WARNING, "Select version type failed because its not present in the version list. Value: {}", newValue);
			return;
		} else if (!onVersionTypeChangingQuestion()) {
			LOGGER.log(Logger.Level.INFO, "Declined confirmation for selecting new version type: {}", newValue);

			// Set the current value again
			cb.getItems().stream().filter(entry -> entry.getType().equals(this.currentVersionType)).findFirst().ifPresent(entry -> cb.getSelectionModel().select(entry));
			return;
		}

		LOGGER.log(Logger.Level.INFO, "Selecting new version type: {}", newValue);

		// Stop all the other actions
		onCancel(e);

		// Update values
		this.currentVersionType = (newValue != null) ? newValue.getType() : null;
		if (newValue != null) {
			Util.getRegistryRoot().put("VersionType", newValue.getType());
		} else {
			Util.getRegistryRoot().remove("VersionType");
		}

		// Update combo box to make sure its visually corrected to correct value. 
		cb.setValue(newValue);

		LOGGER.log(Logger.Level.INFO, "Selected new version type: {}", newValue);

		// Start new check
		startFileUpdate(true, true);
	}
}
