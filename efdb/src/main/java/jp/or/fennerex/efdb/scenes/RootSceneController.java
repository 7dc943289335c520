/*
 * Builds the main window: a BorderPane whose top holds the menu pane loaded from
 * RootSceneMenu.fxml, whose centre holds the SceneManager's pane and whose bottom holds a status
 * bar bound to the database version text. Menu clicks come back from MenuController as item ids,
 * and onMenuAction routes them to handlers that switch the database file, check for and download
 * offline database updates, open help or exit. The splash scene is shown at start and again
 * whenever the database connection drops. A one-shot Timer runs a silent update check ten seconds
 * after start; a manual check or shutdown cancels it. mMainStage is null until setMainStage is
 * called, and the exit, database and dialog handlers rely on it being set.
 */
package jp.or.fennerex.efdb.scenes;

import java.awt.Desktop;
import java.net.URL;
import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuBar;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import jp.or.fennerex.efdb.Config;
import jp.or.fennerex.efdb.ErrorMessage;
import jp.or.fennerex.efdb.InfoMessage;
import jp.or.fennerex.efdb.Main;
import jp.or.fennerex.efdb.Utils;
import jp.or.fennerex.efdb.managers.DatabaseManager;
import jp.or.fennerex.efdb.managers.LocalizationManager;
import jp.or.fennerex.efdb.managers.SceneManager;
import jp.or.fennerex.efdb.managers.SettingsManager;
import jp.or.fennerex.efdb.managers.UpdateManager;
import jp.or.fennerex.efdb.services.DownloadService;

import org.controlsfx.control.StatusBar;

/**
 * =========================================================
 * Root scene controller class.
 *
 * It handles the menu actions specific to the application. Also, it handles
 * the application shutdown event sent from the {@link #mMainStage}.
 *
 */
public class RootSceneController
        implements Initializable, SceneManager.SceneChangeListener, MenuController.MenuActionHandler {

    /**
     * onMenuAction matches clicks against these ids, and setupMenu and the splash scene look items
     * up by them, so they must equal the ids the items carry in the loaded menu.
     */
    public static final String MENU_ID_APP = "mMenuApp";
    public static final String MENU_ID_APP_WEB = "mMenuAppWeb";
    public static final String MENU_ID_APP_EXIT = "mMenuAppExit";
    public static final String MENU_ID_DB = "mMenuDb";
    public static final String MENU_ID_DB_BUILTIN = "mMenuDbBuiltIn";
    public static final String MENU_ID_DB_EXTERNAL = "mMenuDbExternal";
    public static final String MENU_ID_DB_UPDATE = "mMenuDbUpdate";
    public static final String MENU_ID_HELP = "mMenuHelp";
    public static final String MENU_ID_HELP_ABOUT = "mMenuHelpAbout";
    public static final String MENU_ID_HELP_GUIDE = "mMenuHelpGuide";

    /**
     * Filled in initialize with the menu pane, scene pane and status bar; onSceneChanged later
     * swaps only its top.
     */
    @FXML private BorderPane mPane;

    /**
     * Kept so the root menu can be put back on top after a scene that hid it or showed its own
     * bar.
     */
    private HBox mTopPane;
    private MenuBar mMenuBar;
    private SceneManager mSceneManager;
    private Stage mMainStage;
    /**
     * Both radio items are kept so a database change made outside the menu, such as a finished
     * download, can move the selection.
     */
    private RadioMenuItem mMenuDbBuiltIn;
    private RadioMenuItem mMenuDbExternal;
    private StatusBar mStatusBar;
    private ResourceBundle mResources;
    /**
     * Holds the pending automatic update check; null once it has been cancelled by onMenuDbUpdate
     * or onApplicationStop.
     */
    private Timer mTimer;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Stored for the later handlers, which build all their messages from this bundle.
        mResources = rb;
        try {
            // Load top pane
            FXMLLoader loader = new FXMLLoader(getClass().getResource("RootSceneMenu.fxml"), rb);
            // The loader gets the same bundle so the menu text is localized; its controller is
            // fetched further down, after load.
            mTopPane = loader.load();
            mPane.setTop(mTopPane);

            // Initialize status bar
            mStatusBar = new StatusBar();
            // Because of the binding, the status text updates by itself whenever the database
            // manager's version string changes.
            mStatusBar.textProperty().bind(DatabaseManager.getInstance().versionInfoStringProperty());
            mPane.setBottom(mStatusBar);

            // Initialize scene manager and retrieve menu bar
            mSceneManager = new SceneManager(mTopPane, mStatusBar);
            // Registering makes onSceneChanged run on each scene switch, so the top area can
            // follow the active scene.
            mSceneManager.registerSceneChangeListener(this);
            mPane.setCenter(mSceneManager.getPane());
            // setupMenu reads mMenuBar, so it has to run after this assignment.
            mMenuBar = mSceneManager.getRootMenuBar();

            // Some extra stuff has to be done for the loaded menu even though it's already initialized
            setupMenu();

            // Set event handler for the root menu
            MenuController ctrl = loader.getController();
            // From here on, clicks on the root menu items reach onMenuAction.
            ctrl.setActionHandler(this);

            // Display splash screen
            showSplashScene();

            // Monitor database connection state
            DatabaseManager.getInstance().isConnectedProperty().addListener((observable, oldValue, newValue) -> {
                // Go back to splash scene which will retry connection when disconnected from database
                if (!newValue) {
                    // runLater queues the switch to the splash scene onto the JavaFX application
                    // thread, whichever thread changed the connection flag.
                    Platform.runLater(this::showSplashScene);
                }
            });

            // Check offline database version 10 seconds later
            scheduleDbUpdateCheck();

        } catch (Exception e) {
            // Any failure during setup is fatal: the error is shown without an owner window and
            // the application exits.
            e.printStackTrace();
            ErrorMessage.show(null, rb.getString("err.init"), e, true);
            Platform.exit();
        }
    }

    /**
     * Sets up loaded menu bar.
     */
    private void setupMenu() {
        DatabaseManager dbMan = DatabaseManager.getInstance();

        // Sharing one ToggleGroup makes the Built-in and External items mutually exclusive.
        ToggleGroup toggleGroup = new ToggleGroup();

        mMenuDbBuiltIn = (RadioMenuItem) MenuController.findMenuItem(mMenuBar, MENU_ID_DB_BUILTIN);
        mMenuDbBuiltIn.setToggleGroup(toggleGroup);
        // The initial selection mirrors the database file currently in use, so exactly one of the
        // two items starts selected.
        mMenuDbBuiltIn.setSelected(dbMan.isDbFileBuiltIn());

        mMenuDbExternal = (RadioMenuItem) MenuController.findMenuItem(mMenuBar, MENU_ID_DB_EXTERNAL);
        mMenuDbExternal.setToggleGroup(toggleGroup);
        mMenuDbExternal.setSelected(!dbMan.isDbFileBuiltIn());
    }

    /**
     * Sets main stage to e.g. control its closing.
     * @param stage the application's main stage
     */
    public void setMainStage(Stage stage) {
        mMainStage = stage;
        mMainStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                // Consuming the event cancels the close, so the window stays open whenever
                // shutdown is refused.
                if (!onApplicationStop()) {
                    event.consume();
                }
            }
        });

        // Forward key presses on the main stage to the scene manager
        mMainStage.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            // Key presses anywhere on the stage are forwarded as key codes, so the active scene
            // can react to them.
            mSceneManager.onKeyPressed(e.getCode());
        });
    }

    /**
     * Schedules database update check.
     */
    private void scheduleDbUpdateCheck() {
        mTimer = new Timer();
        // The task runs on the Timer's own thread, so the check is posted to the JavaFX thread;
        // true makes it silent. It is one-shot, with a 10000 ms delay.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> onMenuDbUpdate(true));
            }
        }, 10000); // 10 seconds
    }

    @Override
    public void onSceneChanged(SceneManager.ManagedScene scene) {
        // No controller shows the root menu; a controller that hides the menu leaves the top
        // empty; one that supplies its own bar shows that bar; otherwise the root menu is shown.
        if (scene.CONTROLLER != null) {
            if (!scene.CONTROLLER.showsMenuBar()) {
                mPane.setTop(null);
            } else {
                if (scene.CONTROLLER.getMenuBar() != null) {
                    mPane.setTop(scene.CONTROLLER.getMenuBar());
                } else {
                    mPane.setTop(mTopPane);
                }
            }
        } else {
            mPane.setTop(mTopPane);
        }
    }

    @Override
    public void onMenuAction(String itemId, ActionEvent event) {
        // Ids matched by none of these branches, such as the menu ids themselves, cause no action.
        if (MENU_ID_APP_WEB.equals(itemId)) {
            onMenuAppWeb();
        } else if (MENU_ID_APP_EXIT.equals(itemId)) {
            onMenuAppExit();
        } else if (MENU_ID_DB_BUILTIN.equals(itemId)) {
            onMenuDbBuiltIn();
        } else if (MENU_ID_DB_EXTERNAL.equals(itemId)) {
            onMenuDbExternal();
        } else if (MENU_ID_DB_UPDATE.equals(itemId)) {
            onMenuDbUpdate(false);
        } else if (MENU_ID_HELP_ABOUT.equals(itemId)) {
            onMenuHelpAbout();
        } else if (MENU_ID_HELP_GUIDE.equals(itemId)) {
            onMenuHelpGuide();
        }
    }

    /**
     * Displays splash scene.
     */
    private void showSplashScene() {
        try {
            // A failure is only printed, so the current scene stays on screen.
            mSceneManager.showScene(SceneManager.ManagedScenes.SPLASH);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens E-FDB Web site.
     */
    private void onMenuAppWeb() {
        Main.openUrl(Config.Urls.EFDB_URL);
    }

    /**
     * Closes application.
     */
    private void onMenuAppExit() {
        // Firing a close request instead of exiting directly goes through the stage's close
        // handler, so onApplicationStop can still refuse.
        mMainStage.fireEvent(new WindowEvent(mMainStage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    /**
     * Sets database file to the built-in one.
     */
    private void onMenuDbBuiltIn() {
        DatabaseManager dbm = DatabaseManager.getInstance();
        // The switch happens only when an external file is in use.
        if (!dbm.isDbFileBuiltIn()) {
            dbm.setDbFileBuiltIn();
        }
    }

    /**
     * Asks user to select an external database file to use.
     */
    private void onMenuDbExternal() {
        DatabaseManager dbm = DatabaseManager.getInstance();
        try {
            // Clicking the External item has already selected it before this dialog opens.
            dbm.setDbFileInteractive(mMainStage);
        } catch (SQLException e) {
            InfoMessage.show(mMainStage, e.getMessage(), Alert.AlertType.ERROR, true);
        } finally {
            // Select Offline E-FDB if the same file was selected
            if (dbm.isDbFileBuiltIn()) {
                // This also runs after a failed or cancelled choice, moving the selection back to
                // Built-in while the manager still uses the built-in file.
                mMenuDbBuiltIn.setSelected(true);
            }
        }
    }

    /**
     * Checks and downloads latest offline database.
     * @param silently true to suppress messages when no update is available or the check fails
     */
    private void onMenuDbUpdate(boolean silently) {
        // A manual check also drops the pending automatic one, and the timer-triggered call clears
        // it as well, so the timer fires at most one check.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // Exactly one of the three callbacks reports the outcome. The silent flag mutes only the
        // unavailable and error cases; an available update always prompts.
        UpdateManager.getInstance().checkOfflineDbAvailable(new UpdateManager.OfflineDbCheckListener() {
            @Override
            public void onOfflineDbUnavailable(String message) {
                if (!silently) {
                    // A null message falls back to the bundle's generic text.
                    InfoMessage.show(mMainStage,
                            message != null? message : mResources.getString("db.update.unavailable"),
                            Alert.AlertType.INFORMATION);
                }
            }

            @Override
            public void onOfflineDbCheckError(String message) {
                if (!silently) {
                    ErrorMessage.show(mMainStage,
                            String.format("%s: %s", mResources.getString("err.db.update"), message),
                            null);
                }
            }

            @Override
            public void onOfflineDbAvailable(int versionCode, String versionName, String fileName) {
                String msg = String.format("%s: %s\n%s",
                        mResources.getString("db.update.available"),
                        versionName,
                        mResources.getString("db.update.download.prompt"));
                ButtonType result = InfoMessage.confirm(mMainStage, msg);
                // Only a YES answer starts the download; any other button leaves the current
                // database as it is.
                if (result == ButtonType.YES) {
                    UpdateManager.getInstance().downloadOfflineDatabase(
                            versionCode, fileName, new DownloadService.DownloadListener() {
                        @Override
                        public void onDownloadError(Throwable t) {
                            ErrorMessage.show(mMainStage, mResources.getString("err.db.download"), t);
                        }
                        @Override
                        public void onDownloadCompleted(String path) {
                            // The completion work is posted to the JavaFX thread because it shows
                            // dialogs and changes menu state.
                            Platform.runLater(() -> {
                                InfoMessage.show(mMainStage,
                                        mResources.getString("db.update.completed"),
                                        Alert.AlertType.INFORMATION);
                                try {
                                    DatabaseManager dbm = DatabaseManager.getInstance();
                                    // After switching to the downloaded file, External is selected
                                    // only if the manager then reports a non-built-in file.
                                    dbm.setDbFileExternal(path);
                                    if (!dbm.isDbFileBuiltIn()) {
                                        mMenuDbExternal.setSelected(true);
                                    }
                                } catch (SQLException e) {
                                    ErrorMessage.show(mMainStage, e.getMessage(), e);
                                }
                            });
                        }
                    }, mMainStage);
                }
            }
        });
    }

    /**
     * Shows About dialog.
     */
    private void onMenuHelpAbout() {
        try {
            // The About scene is loaded with its own bundle from LocalizationManager, not with
            // mResources.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("AboutScene.fxml"),
                    LocalizationManager.getInstance().getBundle(LocalizationManager.Bundles.SCENE_ABOUT));
            Parent root = loader.load();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("/css/application.css").toExternalForm());
            Stage stage = new Stage();
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/appicon.png")));
            stage.setScene(scene);
            stage.setResizable(false);
            stage.initOwner(mMainStage);
            // Owned by the main stage and application-modal, the dialog blocks input to the other
            // windows until it is closed.
            stage.initModality(Modality.APPLICATION_MODAL);
            AboutSceneController ctrl = loader.getController();
            ctrl.setStage(stage);
            stage.show();
        } catch (Exception e) {
            // A failure is reported without an owner window and no dialog is shown.
            ErrorMessage.show(mResources.getString("err.help.about"), e);
            e.printStackTrace();
        }
    }

    /**
     * Opens user guide in the default application. An error is shown
     * if desktop is not supported.
     */
    private void onMenuHelpGuide() {
        // Launch viewer on a separate thread
        if (Desktop.isDesktopSupported()) {
            // Desktop.open runs on a new thread so the JavaFX thread does not wait while the
            // viewer starts; failures are reported from that thread.
            new Thread(() -> {
                try {
                    Desktop.getDesktop().open(Utils.getUserGuideFile());
                } catch (Throwable t) {
                    ErrorMessage.show(mResources.getString("err.help.guide.open"), t);
                    t.printStackTrace();
                }
            }).start();
        } else {
            // Without desktop support only an error is shown and no thread is started.
            ErrorMessage.show(mResources.getString("err.help.guide.desktop"));
        }
    }

    /**
     * Executes application's shutdown tasks.
     * @return true if confirmed shutdown, false if the scene manager refused
     * to shut down
     */
    private boolean onApplicationStop() {
        // The scene manager can refuse first; on refusal the timer and settings are left
        // untouched.
        if (!mSceneManager.shutdown()) {
            return false;
        }

        // Stop timer
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // Save settings
        SettingsManager.getInstance().putBoolean(SettingsManager.Keys.MAIN_STAGE_MAXIMIZED, mMainStage.isMaximized());

        return true;
    }
}
