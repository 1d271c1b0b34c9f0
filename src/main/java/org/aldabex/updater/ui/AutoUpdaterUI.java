/*
 * Runs the JavaFX front end of the updater: main prepares logging, configuration from properties
 * and command-line arguments, the XZ array cache, a default cookie handler and the thread pools,
 * then hands control to launch. start styles the primary stage from ThemeConfig, builds a fresh
 * FetchVersionListService with the HTTPS and HTTP manifest URLs, and shows the launcher view
 * chosen by the stored language. Views are read from the current theme's resource folder and
 * either replace the main scene or open as modal, transparent child windows. The main stage, the
 * constructed instance, and the close-after-error flag and URL are static state shared by these
 * methods.
 */
package org.aldabex.updater.ui;

import static java.lang.System.Logger.Level.DEBUG;
import static java.lang.System.Logger.Level.INFO;
import static java.lang.System.Logger.Level.WARNING;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.aldabex.updater.commons.util.Slf4jLogger;
import org.aldabex.updater.commons.util.Util;
import org.aldabex.updater.commons.util.concurrent.ThreadPool;
import org.aldabex.updater.ui.config.AppConfig;
import org.aldabex.updater.ui.config.ThemeConfig;
import org.aldabex.updater.ui.service.FetchVersionListService;
import org.tukaani.xz.ArrayCache;
import org.tukaani.xz.BasicArrayCache;

public class AutoUpdaterUI extends Application {
	private static final System.Logger LOGGER = System.getLogger(AutoUpdaterUI.class.getName());

	public static final String LOGIN_VIEW_EN = "LoginView_en.fxml";
	public static final String LOGIN_VIEW_RU = "LoginView_ru.fxml";
	public static final String LAUNCHER_VIEW_EN = "LauncherView_en.fxml";
	public static final String LAUNCHER_VIEW_RU = "LauncherView_ru.fxml";
	public static final String ERROR_VIEW = "ErrorView.fxml";

	/**
	 * Replaced on every call to start, so a restart also discards the previous service.
	 */
	public static FetchVersionListService FETCH_VERSION_LIST_SERVICE;
	private static final Image ICON = new Image(AutoUpdaterUI.class.getResourceAsStream("/images/icon.png"));

	/**
	 * Scene-relative point of the last mouse press; a drag subtracts it from the screen position
	 * so the grabbed point stays under the cursor.
	 */
	private double xOffset = 0;
	private double yOffset = 0;
	/**
	 * The primary window; restart swaps it, and error windows fall back to it as their owner.
	 */
	private static Stage mainStage = null;
	private boolean restarted = false;
	/**
	 * Overwritten by every four-argument showErrorWindow call, so the two-argument form resets it
	 * to false and urlOnClose to null.
	 */
	private static boolean closeAfterError = false;
	private static String urlOnClose = null;

	@Override
	public void start(Stage stage) {
		// Set first because restart calls start with a new stage and relies on this reassignment.
		mainStage = stage;
		// initStyle only works before a stage is shown, which holds here because restart passes a
		// never-shown Stage.
		if (ThemeConfig.useTransparentStage()) {
			stage.initStyle(StageStyle.TRANSPARENT);
		}
		stage.setResizable(ThemeConfig.useResizableUI());
		stage.setTitle(ThemeConfig.getTitle());
		stage.setOnCloseRequest(event -> shutdown());
		stage.getIcons().add(ICON);
		FETCH_VERSION_LIST_SERVICE = new FetchVersionListService();
		FETCH_VERSION_LIST_SERVICE.setManifestHttpsURL(AppConfig.getManifestURL(true));
		FETCH_VERSION_LIST_SERVICE.setManifestHttpURL(AppConfig.getManifestURL(false));

		// A missing Language key defaults to English; any stored value other than LANGUAGE_ENGLISH
		// selects the Russian view.
		showPaneView(this, stage, Util.getRegistryRoot().get("Language", "LANGUAGE_ENGLISH").equals("LANGUAGE_ENGLISH") ? LAUNCHER_VIEW_EN : LAUNCHER_VIEW_RU);
	}

	/**
	 * Loads the view, attaches drag and F8 handlers, then replaces the stage's scene and shows it,
	 * logging the elapsed milliseconds.
	 */
	public static void showPaneView(AutoUpdaterUI ui, Stage stage, String fxmlViewName) {
		final long start = System.nanoTime();
		final Pane page = loadFXML(getView(fxmlViewName));
		registerMouseEvents(ui, stage, page);
		registerKeyEvents(ui, stage, page);
		stage.setScene(new Scene(page, Color.TRANSPARENT));
		stage.show();
		final long finish = System.nanoTime();

		LOGGER.log(INFO, "Pane shown in: {}", TimeUnit.NANOSECONDS.toMillis(finish - start));
	}

	public static void showErrorWindow(Stage parentStage, String error) {
		showErrorWindow(parentStage, error, false, null);
	}

	/**
	 * LAST_ERROR is written to the registry before the error view loads, so the text is stored
	 * before that view's FXML loading runs. Drag offsets come from INSTANCE, so the constructor
	 * must already have run.
	 */
	public static void showErrorWindow(Stage parentStage, String error, boolean closeAfterError, String urlOnClose) {
		setCloseAfterError(closeAfterError);
		setUrlOnClose(urlOnClose);

		if (parentStage == null) {
			parentStage = mainStage;
		}
		Util.getRegistryRoot().put("LAST_ERROR", error);
		showNewWindow(INSTANCE, parentStage != null ? parentStage : mainStage, ERROR_VIEW);
	}

	/**
	 * Opens a non-resizable transparent window, modal only to its owner; it gets no key handler,
	 * so F8 works only in views shown by showPaneView. Modality, owner and style must be set
	 * before show.
	 */
	public static Stage showNewWindow(AutoUpdaterUI ui, Stage ownerStage, String fxmlViewName) {
		final Stage newWindow = new Stage();
		final Pane pane = loadFXML(getView(fxmlViewName));
		registerMouseEvents(ui, newWindow, pane);
		newWindow.setScene(new Scene(pane, Color.TRANSPARENT));
		newWindow.initModality(Modality.WINDOW_MODAL);
		newWindow.initOwner(ownerStage);
		newWindow.initStyle(StageStyle.TRANSPARENT);
		newWindow.setResizable(false);
		newWindow.show();

		// Positions are adjusted after show, relative to the owner: login views at x+237, y+125;
		// the error view at y+200 over the main stage, otherwise at x-40, y+100.
		if (newWindow.getOwner() != null) {
			if (fxmlViewName.equals(LOGIN_VIEW_EN) || fxmlViewName.equals(LOGIN_VIEW_RU)) {
				newWindow.setX((newWindow.getOwner().getX() + 237));
				newWindow.setY((newWindow.getOwner().getY() + 125));
			} else if (fxmlViewName.equals(ERROR_VIEW)) {
				if (ownerStage == mainStage) {
					newWindow.setY(newWindow.getOwner().getY() + 200);
				} else {
					newWindow.setX(newWindow.getOwner().getX() - 40);
					newWindow.setY(newWindow.getOwner().getY() + 100);
				}
			}
		}
		return newWindow;
	}

	/**
	 * Example: a press at scene point (10, 5) followed by a drag to screen point (500, 300) moves
	 * the stage to (490, 295).
	 */
	private static void registerMouseEvents(AutoUpdaterUI ui, Stage stage, Parent parent) {
		parent.setOnMousePressed(event -> {
			ui.xOffset = event.getSceneX();
			ui.yOffset = event.getSceneY();
		});

		parent.setOnMouseDragged(event -> {
			// Only windows without an owner can be dragged; child windows stay where showNewWindow
			// placed them.
			if (stage.getOwner() == null) {
				stage.setX(event.getScreenX() - ui.xOffset);
				stage.setY(event.getScreenY() - ui.yOffset);
			}
		});
	}

	private static void registerKeyEvents(AutoUpdaterUI ui, Stage stage, Parent parent) {
		parent.setOnKeyPressed(event -> {
			LOGGER.log(DEBUG, "Keyboard event pressed: {}", event);
			switch (event.getCode()) {
				// Only F8 is handled; it runs explorer.exe with /select on the absolute log
				// directory, and an IOException from exec is logged, not rethrown.
				case F8: {
					try {
						final Path rootLoggerPath = Util.getLoggerFileDirectory().toAbsolutePath();
						Runtime.getRuntime().exec(new String[] { "explorer.exe", "/select," + rootLoggerPath.toString() });
						LOGGER.log(DEBUG, "The user has executed F8 key combination, therefore the path '{}' was opened in windows explorer.", rootLoggerPath);
					} catch (IOException e) {
						LOGGER.log(WARNING, "Failed to execute F8 key combination.", e);
					}
				}
			}
		});
	}

	/**
	 * Any load failure becomes an Error, which catch (Exception) blocks do not catch; the finally
	 * block logs the timing on failure as well.
	 */
	private static Pane loadFXML(URL url) {
		final long start = System.nanoTime();
		try {
			return FXMLLoader.load(url);
		} catch (Exception e) {
			throw new Error("Failed to initialize UI!", e);
		} finally {
			final long finish = System.nanoTime();
			LOGGER.log(DEBUG, "FXML '{}' loaded in: {}", url.getFile(), TimeUnit.NANOSECONDS.toMillis(finish - start));
		}
	}

	private static URL getView(String name) {
		// For example, ERROR_VIEW resolves to /themes/<current theme>/ErrorView.fxml.
		return AutoUpdaterUI.class.getResource("/themes/" + AppConfig.getCurrentTheme() + "/" + name);
	}

	/**
	 * System.exit(0) ends the JVM even if non-daemon threads are still running after the FX
	 * platform stops.
	 */
	public static void shutdown() {
		Platform.exit();
		System.exit(0);
	}

	/**
	 * Remembers the old window position, hides the old stage and runs start on a fresh one, which
	 * rebuilds the service and view. It then moves the new stage to that position.
	 */
	public void restart() {
		setRestarted(true);
		final double x = mainStage.getX();
		final double y = mainStage.getY();
		mainStage.hide();
		final Stage s = new Stage();
		start(s);
		s.setX(x);
		s.setY(y);
		mainStage = s;
	}

	public boolean isRestarted() {
		return restarted;
	}

	public void setRestarted(boolean restarted) {
		this.restarted = restarted;
	}

	public boolean isCloseAfterError() {
		return closeAfterError;
	}

	public static void setCloseAfterError(boolean closeAfterError) {
		AutoUpdaterUI.closeAfterError = closeAfterError;
	}

	public static String getUrlOnClose() {
		return urlOnClose;
	}

	public static void setUrlOnClose(String url) {
		urlOnClose = url;
	}

	/**
	 * JavaFX constructs the Application during launch, so INSTANCE is set before start runs.
	 */
	public AutoUpdaterUI() {
		INSTANCE = this;
	}

	public static AutoUpdaterUI INSTANCE;

	public static void main(String[] args) {
		try {
			// Point java.util.logging at our logging.properties config.
			System.setProperty("java.util.logging.config.file", Slf4jLogger.class.getClassLoader().getResource("logging.properties").getFile());

			// Populate AppConfig.Properties with data.
			AppConfig.initProperties();

			// Drops the first two characters of each key as the -- prefix, e.g. --lang with value
			// ru sets property lang. A key shorter than two characters throws, which ends startup
			// with exit code 1.
			Util.forEachArgument(args, (key, val) -> {
				key = key.substring("--".length());

				LOGGER.log(INFO, "Adding property from arguments. Key: \"{}\", value: \"{}\".", key, val);
				AppConfig.setProperty(key, val);
			});

			LOGGER.log(INFO, "LaunchPath is set to: {}", AppConfig.getLaunchPath());
			LOGGER.log(INFO, "ForkJoinPool commonPool parallelism is set to: {}", ForkJoinPool.commonPool().getParallelism());

			LOGGER.log(INFO, "Default read is set to: {}", System.getProperty("sun.net.client.defaultReadTimeout"));
			LOGGER.log(INFO, "Default connect is set to: {}", System.getProperty("sun.net.client.defaultConnectTimeout"));

			// Installed globally before the UI starts, so later XZ streams use this cache by
			// default.
			ArrayCache.setDefaultCache(BasicArrayCache.getInstance());
			LOGGER.log(INFO, "XZ Array cache is set to: {}", ArrayCache.getDefaultCache().getClass().getName());

			// Handle cookies
			LOGGER.log(INFO, "Setting a new cookie manager to the cookie handler.");
			// Applies to URLConnection-based requests; the HttpClients in NetClients carry their
			// own cookie managers.
			CookieHandler.setDefault(new CookieManager());

			// Classes that will read configurations.
			Class.forName(AppConfig.class.getName());
			// Forces static initialization of both config classes before thread pools start and
			// the UI launches.
			Class.forName(ThemeConfig.class.getName());

			// Init threads.
			ThreadPool.initThreadPools();

			// Blocks until the application exits; any Exception thrown earlier in main is logged
			// and ends the process with status 1.
			launch(args);
		} catch (Exception e) {
			LOGGER.log(INFO, "Exception occurred: {}", e);
			System.exit(1);
		}
	}
}
