/*
 * Starts a launcher whose manifest address has no server behind it and checks that it shows the
 * fatal unavailable-server message, then that pressing the dialog's button ends the program with
 * status zero.
 */
package org.aldabex.updater.ui;

import static org.aldabex.updater.ui.LauncherSupport.expectExit;
import static org.aldabex.updater.ui.LauncherSupport.launch;
import static org.aldabex.updater.ui.LauncherSupport.runFx;
import static org.aldabex.updater.ui.LauncherSupport.textOf;
import static org.aldabex.updater.ui.LauncherSupport.waitFor;
import static org.aldabex.updater.ui.LauncherSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class UnreachableServerTest {
	@Test
	void unreachableUpdateServerShowsFatalErrorAndOkEndsTheProgram() throws Exception {
		LauncherSupport.reset();
		// PROTOCOL is filled in with a scheme, and no test server listens on this port.
		launch("--ManifestURL=PROTOCOL://127.0.0.1:9/version_list");

		// The fetch runs in the background, so the error window is waited for.
		waitFor("the error window", () -> window("#errorMsg") != null);
		final Stage error = window("#errorMsg");
		assertEquals("The updater server is unavailable on this moment, please try it again later.", textOf(error, "#errorMsg"));

		assertEquals(0, expectExit(() -> runFx(() -> ((Button) error.getScene().getRoot().lookup(".button")).fire())));
	}
}
