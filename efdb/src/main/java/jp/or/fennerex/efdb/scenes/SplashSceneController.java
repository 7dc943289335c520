/*
 * Shows a progress indicator while a background Service connects to the database, then switches to
 * the search scene. On activation it disables the root DB menu while the connector runs, listens
 * for disconnection so it can reconnect, and starts the connector. It refuses to deactivate while
 * the connector is still running. After a successful connection it raises the stored
 * last-downloaded offline version to at least the built-in version, offers to return to the
 * built-in database if that one is newer than the external file in use, and syncs the Built-in
 * menu item.
 */
package jp.or.fennerex.efdb.scenes;

import java.sql.SQLException;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.RadioMenuItem;

import jp.or.fennerex.efdb.ErrorMessage;
import jp.or.fennerex.efdb.InfoMessage;
import jp.or.fennerex.efdb.managers.DatabaseManager;
import jp.or.fennerex.efdb.managers.SceneManager;
import jp.or.fennerex.efdb.managers.UpdateManager;

import sk.lanbelor.controls.LabeledProgressIndicator;

/**
 * =========================================================
 * Splash scene controller class.
 *
 */
public class SplashSceneController extends BaseSceneController {

    /**
     * Visible only while the connector's value is true, which is during the delay and the
     * connection attempt.
     */
    @FXML private LabeledProgressIndicator mDbConnectProgress;

    private ConnectorService mConnector;

    /**
     * While the scene is active, a drop of the connection flag to false restarts the connector.
     */
    private final ChangeListener<Boolean> mDbDisconnectedListener = new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            if (!newValue) {
                mConnector.restart();
            }
        }
    };

    @Override
    public void onInitialize() {
        mConnector = new ConnectorService();
        mConnector.setOnFailed(event -> {
            // A failed connection shows the error and the splash scene stays.
            ErrorMessage.show(mResources.getString("db.err.connecting"), event.getSource().getException());
        });
        mConnector.setOnSucceeded(event -> {
            Platform.runLater(this::onDatabaseConnected);
        });
        // The binding ties the indicator's visibility to the value the connector task publishes.
        mDbConnectProgress.visibleProperty().bind(mConnector.valueProperty());
    }

    @Override
    public void onSceneActivated() {
        // Disable DB menu while scene is active and until database is properly connected
        Menu dbMenu = MenuController.findMenu(mSceneManager.getRootMenuBar(), RootSceneController.MENU_ID_DB);
        // Because the disable state is bound to runningProperty, the DB menu re-enables itself
        // when the connector stops; onSceneDeactivated removes the binding.
        dbMenu.disableProperty().bind(mConnector.runningProperty());

        // Resume monitoring
        DatabaseManager.getInstance().isConnectedProperty().addListener(mDbDisconnectedListener);

        // Start connecting
        mConnector.restart();
    }

    @Override
    public boolean onSceneDeactivated() {
        // While the connector runs, deactivation is refused and both the menu binding and the
        // listener stay in place.
        if (!mConnector.isRunning()) {
            // Release DB menu
            Menu dbMenu = MenuController.findMenu(mSceneManager.getRootMenuBar(), RootSceneController.MENU_ID_DB);
            dbMenu.disableProperty().unbind();

            // Stop monitoring
            DatabaseManager.getInstance().isConnectedProperty().removeListener(mDbDisconnectedListener);
        }
        return !mConnector.isRunning();
    }

    /**
     * Compares versions of built-in and external databases.
     */
    private void onDatabaseConnected() {
        try {
            // Set offline db last downloaded version the same as the built-in one
            // to prevent checking in case it's newer than the downloaded one
            DatabaseManager.VersionInfo versionInfoBuiltIn = DatabaseManager.getInstance().getVersionInfoBuiltIn();
            // For example, a stored version of 5 and a built-in version of 7 store 7, while a
            // stored 9 stays 9.
            if (UpdateManager.getInstance().getOfflineDbLastDownloadVersion() < versionInfoBuiltIn.versionCode) {
                UpdateManager.getInstance().setOfflineDbLastDownloadVersion(versionInfoBuiltIn.versionCode);
            }

            // Compare built-in and external database
            if (!DatabaseManager.getInstance().isDbFileBuiltIn()) {
                DatabaseManager.VersionInfo versionInfoExternal = DatabaseManager.getInstance().getVersionInfo();
                // For example, built-in 7 against external 5 asks the user, and YES switches back
                // to the built-in file.
                if (versionInfoBuiltIn.versionCode > versionInfoExternal.versionCode) {
                    ButtonType result = InfoMessage.confirm(mSceneManager.getWindow(), mResources.getString("db.builtin.newer"));
                    if (result == ButtonType.YES) {
                        DatabaseManager.getInstance().setDbFileBuiltIn();
                    }
                }
            }
            RadioMenuItem menuDbBuiltIn = (RadioMenuItem) MenuController.findMenuItem(
                    mSceneManager.getRootMenuBar(), RootSceneController.MENU_ID_DB_BUILTIN);
            // Syncs the radio item with the file actually in use after any switch.
            menuDbBuiltIn.setSelected(DatabaseManager.getInstance().isDbFileBuiltIn());

        } catch (SQLException e) {
            // A version lookup failure is only printed, and the search scene is still shown.
            e.printStackTrace();
        }

        showSearchScene();
    }

    /**
     * Displays search composite scene.
     */
    private void showSearchScene() {
        try {
            mSceneManager.showScene(SceneManager.ManagedScenes.SEARCH);
        } catch (Exception e) {
            ErrorMessage.show(e.getMessage(), e);
        }
    }

    /**
     * The published value is true only while the indicator should show; the task's return value is
     * always false.
     */
    private class ConnectorService extends Service<Boolean> {

        protected Task<Boolean> createTask() {
            return new Task<Boolean>() {
                @Override
                protected Boolean call() throws Exception {
                    try {
                        // The value starts false and becomes true only when no connection exists;
                        // the finally block resets it on every path, including interruption.
                        updateValue(false);
                        DatabaseManager dbm = DatabaseManager.getInstance();
                        if (!dbm.isConnected()) {
                            updateValue(true);
                            // Short delay with the progress shown before connecting
                            Thread.sleep(2000);
                            // An exception other than InterruptedException fails the task, which
                            // triggers the onFailed handler.
                            dbm.getConnection();
                        }
                    } catch (InterruptedException ignore) {
                    } finally {
                        updateValue(false);
                    }
                    return false;
                }
            };
        }
    }
}
