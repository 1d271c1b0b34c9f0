/*
 * Drives the login window: it fills the labels, puts the last stored username in the username
 * field, checks that the username and password are each 6 to 15 characters long, and then stores
 * the username and runs a StartGameTask on a pool thread with the status label bound to its
 * message. The login button is locked for five seconds after each attempt, and Enter goes through
 * the same lock.
 */
package org.aldabex.updater.ui.controller;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.aldabex.updater.commons.util.Util;
import org.aldabex.updater.commons.util.concurrent.ThreadPool;
import org.aldabex.updater.ui.AutoUpdaterUI;
import org.aldabex.updater.ui.config.ThemeConfig;
import org.aldabex.updater.ui.service.tasks.StartGameTask;

public class LoginViewController implements Initializable {
	private static final System.Logger LOGGER = System.getLogger(LoginViewController.class.getName());
	@FXML
	private Label title;
	@FXML
	private Label status;
	@FXML
	private TextField usernameTextField;
	@FXML
	private PasswordField passwordTextField;
	@FXML
	private Label copyright;
	@FXML
	private Button loginButton;


	@Override
	public void initialize(URL url, ResourceBundle rb) {
		if (title != null) {
			this.title.setText(ThemeConfig.getTitle());
		}

		if (status != null) {
			status.textProperty().unbind();
		}

		if (copyright != null) {
			this.copyright.setText(ThemeConfig.getCopyright());
		}

		final String lastUser = Util.getRegistryRoot().get("LAST_USER", null);
		if (lastUser != null) {
			usernameTextField.setText(lastUser);
		}
	}

	@FXML
	public void onEnter(ActionEvent e) {
		// Enter only logs in while the button is enabled, so it cannot get round the five-second
		// lock.
		if (!loginButton.isDisabled()) {
			this.onLogin(e);
		}
	}

	@FXML
	private void onLogin(ActionEvent e) {
		final String username = usernameTextField.getText();
		final String password = passwordTextField.getText();
		final boolean isEnglish = Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH").contains("LANGUAGE_ENGLISH");
		String errorMessage = null;

		loginButton.setDisable(true);
		// The button comes back after 5000 ms whether validation failed or the task is still
		// running; the re-enable is posted to the FX thread.
		ThreadPool.schedule(() -> Platform.runLater(() -> loginButton.setDisable(false)), 5000, TimeUnit.MILLISECONDS);

		// Length limits are inclusive: a 5-character name is rejected, and names of 6 and 15
		// characters pass.
		if ((username == null) || (username.isBlank()) || (username.length() < 6) || (username.length() > 15)) {
			errorMessage = isEnglish ? "Your username must be between 6 and 15 characters long!" : "Количество символов в Вашем имени аккаунта должно быть от 6 до 15 символов!";
		} else if ((password == null) || (password.isBlank()) || (password.length() < 6) || (password.length() > 15)) {
			errorMessage = isEnglish ? "Your password must be between 6 and 15 characters long!" : "Количество символов в Вашем пароле должно быть от 6 до 15 символов!";
		} else {
			// The username is stored before the login is tried, so it is filled in next time even
			// if the login fails.
			Util.getRegistryRoot().put("LAST_USER", username);

			final StartGameTask loginTask = new StartGameTask(username, password, (Stage) ((Node) e.getSource()).getScene().getWindow());
			if (status != null) {
				// Binding here means the label can no longer be set directly until onExit unbinds
				// it.
				status.textProperty().bind(loginTask.messageProperty());
			}

			// The task runs on a pool thread, so the window stays responsive while it waits for the API.
			ThreadPool.executeLongRunning(loginTask);
		}

		if (errorMessage != null) {
			AutoUpdaterUI.showErrorWindow((Stage) ((Node) e.getSource()).getScene().getWindow(), errorMessage);
		}
	}

	@FXML
	private void onExit(ActionEvent e) {
		if (status != null) {
			// A bound text property cannot be set, so the binding is removed before the text is
			// cleared.
			status.textProperty().unbind();
			status.setText(null);
		}
		((Node) e.getSource()).getScene().getWindow().hide();
	}
}
