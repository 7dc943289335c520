/*
 * Keeps one SQLite connection for the application and chooses between the built-in database and an
 * external file whose path is saved in settings. The chosen path lives in a string property, and
 * getConnection opens a connection to it when none is usable. If that file's user_version does not
 * match, it falls back to the built-in database. setDbFileExternal checks a candidate file on its
 * own short-lived connection before switching; a switch disconnects, so the next getConnection
 * opens the new file. A connected flag is published on the FX thread, and two derived properties
 * (built-in flag, display string) recompute from the path and that flag. shutdown closes the
 * connection without touching the flag and drops the singleton.
 */
package jp.or.fennerex.efdb.managers;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import jp.or.fennerex.efdb.Config;
import jp.or.fennerex.efdb.Shutdownables;
import jp.or.fennerex.efdb.Utils;

/**
 * SQLiteへの接続・切断及び外部DBファイルの切り替え
 *
 */
public class DatabaseManager implements Shutdownables.Shutdownable {

    /**
     * shutdown sets this back to null, so a later getInstance builds a fresh manager and registers
     * it with Shutdownables again.
     */
    private static volatile DatabaseManager sInstance;
    /**
     * Used both as a marker, compared by equality to tell the built-in database from an external
     * one, and as the path appended to the jdbc:sqlite: URL.
     */
    private static final String BUILT_IN_DB_PATH = ":resource:db/efdb.sqlite";
    private final StringProperty mDbFilePathProperty;
    private final BooleanProperty mIsConnectedProperty = new SimpleBooleanProperty(false);
    private Connection mConnection;

    /**
     * Synchronized, so only one manager is built and registered even when several threads call
     * this first.
     */
    public static synchronized DatabaseManager getInstance() {
        if (sInstance == null) {
            sInstance = new DatabaseManager();
            Shutdownables.add(sInstance);
        }
        return sInstance;
    }

    /**
     * Holds the first row of the database's properties table: version code, version name and entry
     * count.
     */
    public static class VersionInfo {

        public final int versionCode;
        public final String versionName;
        public final int efCount;

        private VersionInfo(int versionCode, String versionName, int efCount) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.efCount = efCount;
        }

        @Override
        public String toString() {
            return new StringBuilder("VersionInfo [versionCode=").append(versionCode)
                    .append(", versionName=").append(versionName)
                    .append(", efCount=").append(efCount)
                    .append("]")
                    .toString();
        }

    }

    /**
     * The path is resolved only once, here; afterwards only setDbFileExternal and setDbFileBuiltIn
     * change it.
     */
    private DatabaseManager() {
        mDbFilePathProperty = new SimpleStringProperty(resolveDatabaseFilePath());
    }

    /**
     * 前回の設定からDBファイルのパスを決定する
     */
    private String resolveDatabaseFilePath() {
        // A saved path is used only if the file still exists and is readable. For example, a saved
        // path to a deleted file, or no saved value at all, gives the built-in path.
        final String path = SettingsManager.getInstance().getString(SettingsManager.Keys.DATABASE_FILE);
        if (path != null) {
            final File f = new File(path);
            if (f.exists() && f.canRead()) {
                return f.getAbsolutePath();
            }
        }
        return BUILT_IN_DB_PATH;
    }

    private BooleanProperty mIsDbFileBuiltInProperty;

    /**
     * 組み込みDBを利用中か? の BooleanProperty
     */
    public synchronized ReadOnlyBooleanProperty isDbFileBuiltInProperty() {
        // Created on first request; the binding re-evaluates whenever the path property changes,
        // so the flag follows setDbFileExternal and setDbFileBuiltIn.
        if (mIsDbFileBuiltInProperty == null) {
            mIsDbFileBuiltInProperty = new SimpleBooleanProperty();
            mIsDbFileBuiltInProperty.bind(new BooleanBinding() {
                {
                    super.bind(mDbFilePathProperty);
                }

                @Override
                protected boolean computeValue() {
                    return BUILT_IN_DB_PATH.equals(mDbFilePathProperty.get());
                }
            });
        }
        return mIsDbFileBuiltInProperty;
    }

    public boolean isDbFileBuiltIn() {
        return isDbFileBuiltInProperty().get();
    }

    public ReadOnlyStringProperty dbFilePathProperty() {
        return mDbFilePathProperty;
    }

    public String getDbFilePath() {
        return mDbFilePathProperty.get();
    }

    /**
     * 利用するための接続を取得
     */
    public synchronized Connection getConnection() throws SQLException {
        // Reconnects when there is no connection, when it is closed, or when it fails a 5-second
        // validity check. For example, after setDbFileExternal has disconnected, mConnection is
        // null, so this call opens the newly chosen file.
        if (mConnection == null || mConnection.isClosed() || !mConnection.isValid(5)) {
            // The flag is cleared before opening and set after. Off the FX thread, both updates
            // are posted through runLater in that order, so listeners see false, then true.
            setIsConnected(false);
            DriverManager.setLoginTimeout(5);
            mConnection = DriverManager.getConnection("jdbc:sqlite:" + mDbFilePathProperty.get());
            // If the file opens but its user_version does not match, setDbFileBuiltIn closes the
            // connection just made and saves the built-in path to settings. The built-in file is
            // then opened without a second compatibility check.
            if (!isCompatible(mConnection)) {
                // 外部DBが互換性が無かった場合: 組み込みDBを開く
                setDbFileBuiltIn();
                mConnection = DriverManager.getConnection("jdbc:sqlite:" + mDbFilePathProperty.get());
            }
            setIsConnected(true);
            // getVersionInfo calls back into getConnection. The monitor is reentrant and
            // mConnection is now valid, so that inner call returns the same connection without
            // reopening.
            if (Config.DEBUG) {
                Utils.log(new StringBuilder("DatabaseManager: path=")
                        .append(mDbFilePathProperty.get()).append("; ").append(getVersionInfo())
                        .toString());
            }
        }
        return mConnection;
    }

    /**
     * Listeners of this property, such as the version string binding and SceneManager, are run on
     * the FX thread; calls from other threads are posted there.
     */
    private void setIsConnected(boolean connected) {
        if (Platform.isFxApplicationThread()) {
            mIsConnectedProperty.set(connected);
        } else {
            Platform.runLater(() -> mIsConnectedProperty.set(connected));
        }
    }

    public ReadOnlyBooleanProperty isConnectedProperty() {
        return mIsConnectedProperty;
    }

    public boolean isConnected() {
        return mIsConnectedProperty.get();
    }

    /**
     * 外部DBファイルを指定する(UIスレッド)
     *
     * @param owner 親ウィンドウ
     * @return ファイルを指定したら true
     * @throws SQLException ファイルが不正な場合等
     */
    public boolean setDbFileInteractive(Window owner) throws SQLException {
        // FileChooser dialogs must run on the FX thread, so other threads are rejected before any
        // dialog is built.
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException("Operation must be performed on UI thread");
        }
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(LocalizationManager.getInstance().getString("dbmanager.db.open"));
        fileChooser.getExtensionFilters()
                .add(new FileChooser.ExtensionFilter("SQLite database", "*.sqlite"));
        // The user's home directory is the fallback start folder. Any exception from
        // getLocalDirPath is ignored and leaves the home directory in place.
        String path = System.getProperty("user.home");
        try {
            path = Utils.getLocalDirPath();
        } catch (Exception ex) {}
        fileChooser.setInitialDirectory(new File(path));
        final File file = fileChooser.showOpenDialog(owner);
        // A cancelled dialog returns null, giving false and leaving the current database
        // unchanged. A rejected file instead raises the SQLException from setDbFileExternal.
        if (file != null) {
            setDbFileExternal(file.getAbsolutePath());
            return true;
        }
        return false;
    }

    /**
     * 外部DBファイルを指定する(スレッド安全)
     *
     * @param path DBファイルの絶対パス
     * @throws SQLException ファイルが不正な場合等
     */
    public synchronized void setDbFileExternal(String path) throws SQLException {
        // The candidate is opened on a separate connection, so the current connection and path
        // stay untouched until both checks pass.
        final Connection con = DriverManager.getConnection("jdbc:sqlite:" + path);
        try {
            // A file whose properties query fails, or which has no row, counts as not a database
            // of this application.
            getVersionInfoInternal(con);
        } catch (SQLException ex) { // バージョン情報が取得できない ⇒ DBファイルが正しくない
            try {
                con.close();
            } catch (SQLException e) {}
            throw new SQLException(LocalizationManager.getInstance().getString("dbmanager.db.invalid"));
        }
        // The checking connection is closed whatever the check gives.
        try {
            if (!isCompatible(con)) {
                throw new SQLException(LocalizationManager.getInstance().getString("dbmanager.db.incompatible"));
            }
        } finally {
            try {
                con.close();
            } catch (SQLException e) {}
        }
        // Reached only when both checks passed. Disconnecting clears the connected flag, and
        // SceneManager reacts to that drop. The new path is stored, and the next getConnection
        // opens it.
        disconnect();
        mDbFilePathProperty.set(path);
        SettingsManager.getInstance().putString(SettingsManager.Keys.DATABASE_FILE,
                mDbFilePathProperty.get());
    }

    /**
     * 組み込みDBファイルを指定する(スレッド安全)
     */
    public synchronized void setDbFileBuiltIn() {
        disconnect();
        mDbFilePathProperty.set(BUILT_IN_DB_PATH);
        SettingsManager.getInstance().putString(SettingsManager.Keys.DATABASE_FILE,
                mDbFilePathProperty.get());
    }

    /**
     * Only the first row of properties is read. Closing the statement also closes its result set,
     * as JDBC requires.
     */
    private VersionInfo getVersionInfoInternal(Connection con) throws SQLException {
        VersionInfo vi = null;
        final Statement s = con.createStatement();
        final ResultSet rs = s.executeQuery("SELECT version_code, version_name, ef_count FROM properties");
        if (rs.next()) {
            vi = new VersionInfo(rs.getInt(1), rs.getString(2), rs.getInt(3));
        }
        s.close();
        if (vi == null) {
            throw new SQLException(LocalizationManager.getInstance().getString("dbmanager.db.invalid"));
        }
        return vi;
    }

    /**
     * A file is accepted only when user_version is exactly DB_APP_COMPAT_CODE. No row counts as 0.
     */
    private boolean isCompatible(Connection con) throws SQLException {
        final Statement s = con.createStatement();
        final ResultSet rs = s.executeQuery("PRAGMA user_version");
        int version = 0;
        if (rs.next()) {
            version = rs.getInt(1);
        }
        s.close();
        return version == Config.DB_APP_COMPAT_CODE;
    }

    private StringProperty mVersionInfoStringProperty;

    /**
     * UI表示用のバージョン情報StringProperty
     */
    public ReadOnlyStringProperty versionInfoStringProperty() {
        // The display text recomputes whenever the connected flag changes. While connected, it
        // reads the version through getConnection. A failure there is printed, and the text then
        // ends after the path or built-in label.
        if (mVersionInfoStringProperty == null) {
            mVersionInfoStringProperty = new SimpleStringProperty();
            mVersionInfoStringProperty.bind(new StringBinding() {
                {
                    super.bind(isConnectedProperty());
                }

                @Override
                protected String computeValue() {
                    final LocalizationManager locMan = LocalizationManager.getInstance();
                    final StringBuilder sb = new StringBuilder();
                    sb.append(locMan.getString("dbmanager.db.title")).append(": ");
                    if (!isConnected()) {
                        sb.append(locMan.getString("dbmanager.db.not_connected"));
                    } else {
                        sb.append(isDbFileBuiltIn() ? locMan.getString("dbmanager.db.builtin") : getDbFilePath());
                        try {
                            VersionInfo vi = getVersionInfo();
                            sb.append(" | ").append(vi.versionName)
                                    .append(" | ").append(locMan.getString("dbmanager.db.ef_count"))
                                    .append(": ").append(vi.efCount);
                        } catch (SQLException ex) {
                            ex.printStackTrace();
                        }
                    }
                    return sb.toString();
                }

            });
        }
        return mVersionInfoStringProperty;
    }

    /**
     * 現在の DatabaseManager.getConnection が保持している接続からバージョン情報を取得
     */
    public VersionInfo getVersionInfo() throws SQLException {
        // May open a connection as a side effect, since it goes through getConnection.
        return getVersionInfoInternal(getConnection());
    }

    /**
     * 組み込みのデータベースからバージョン情報を取得する
     */
    public VersionInfo getVersionInfoBuiltIn() throws SQLException {
        // Reads the built-in database on its own connection, closed in finally even if the query
        // throws, so mConnection and the connected flag are not affected.
        Connection con = null;
        try {
            con = DriverManager.getConnection("jdbc:sqlite:" + BUILT_IN_DB_PATH);
            return getVersionInfoInternal(con);
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
            } catch (SQLException e) {}
        }
    }

    public synchronized void disconnect() {
        disconnect(false);
    }

    /**
     * During shutdown the connected flag is left as it is, so no listener runs and nothing is
     * posted to the FX thread.
     */
    private void disconnect(boolean shuttingDown) {
        try {
            if (mConnection != null && !mConnection.isClosed()) {
                mConnection.close();
            }
            mConnection = null;
            if (!shuttingDown) {
                setIsConnected(false);
            }
        } catch (SQLException e) {
        }
    }

    @Override
    public void shutdown() {
        // Clearing the singleton lets a later getInstance build a new manager.
        disconnect(true);
        sInstance = null;
    }

}
