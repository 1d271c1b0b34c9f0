/*
 * Drives the error dialog. On load it shows the LAST_ERROR entry from Util.getRegistryRoot(), or
 * "Unknown error!" if none is stored. Confirming either shuts the application down, first opening
 * the configured close URL in the desktop browser if one is set, or just hides the dialog window,
 * depending on AutoUpdaterUI's close-after-error setting.
 */
package org.aldabex.updater.ui.controller;

import java.awt.Desktop;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;

import org.aldabex.updater.commons.util.Util;
import org.aldabex.updater.ui.AutoUpdaterUI;

public class ErrorViewController implements Initializable {
    private static final Logger LOGGER = System.getLogger(ErrorViewController.class.getName());

    @FXML
    private Label errorMsg;

    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        final String lastError = Util.getRegistryRoot().get("LAST_ERROR", "Unknown error!");
        errorMsg.setText(lastError);
    }

    @FXML
    private void onConfirm(ActionEvent event) {
        if (AutoUpdaterUI.INSTANCE.isCloseAfterError()) {
            if (AutoUpdaterUI.getUrlOnClose() != null) {
                try {
                    if (Desktop.isDesktopSupported()) {
                        // Bad URI syntax, an unsupported browse action or I/O failure is only
                        // logged, so the shutdown below still runs.
                        Desktop.getDesktop().browse(new URI(AutoUpdaterUI.getUrlOnClose()));
                    } else {
                        LOGGER.log(Level.ERROR, "Cannot open URL: Not supported desktop");
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.ERROR, "Cannot open URL: " + e.getMessage());
                }
            }
            AutoUpdaterUI.shutdown();
        } else {
            ((Node) event.getSource()).getScene().getWindow().hide();
        }
    }
}
