package jp.or.fennerex.efdb.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import jp.or.fennerex.efdb.Shutdownables;

/**
 * DatabaseManager's rules: which files it takes, the built-in fall-back, the connected flag and
 * the text of the status bar.
 */
class DatabaseManagerTest {

    /**
     * The setting value for the built-in resource. It is also passed as the default to getString,
     * so that check holds whether the key is absent or holds this value.
     */
    private static final String BUILT_IN = ":resource:db/efdb.sqlite";

    /**
     * JUnit makes and removes this directory per test, so the files from database never outlive
     * one test.
     */
    @TempDir
    Path mDir;

    @BeforeAll
    static void startToolkit() throws Exception {
        // the connected flag is set on the FX thread
        FxToolkit.registerPrimaryStage();
    }

    @AfterEach
    void backToBuiltIn() {
        // Switching back before the shutdown leaves the saved setting on the built-in database for
        // the next test.
        DatabaseManager.getInstance().setDbFileBuiltIn();
        Shutdownables.shutdownAll();
    }

    /** A copy of the built-in database with the given user_version, or an empty file. */
    private File database(String name, Integer userVersion, String sql) throws Exception {
        // A null userVersion yields a zero-length file that holds no schema at all.
        File f = mDir.resolve(name).toFile();
        if (userVersion == null) {
            Files.createFile(f.toPath());
            return f;
        }
        try (InputStream in = getClass().getResourceAsStream("/db/efdb.sqlite")) {
            Files.copy(in, f.toPath());
        }
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + f)) {
            con.createStatement().execute("PRAGMA user_version = " + userVersion);
            if (sql != null) {
                // The extra statement runs after the version is set, for example to delete the
                // properties rows or to rename the version.
                con.createStatement().execute(sql);
            }
        }
        return f;
    }

    private static String refusal(DatabaseManager dbm, File f) {
        // Returns the message of the SQLException that setDbFileExternal must throw; the test
        // fails if nothing is thrown.
        return assertThrows(SQLException.class, () -> dbm.setDbFileExternal(f.getAbsolutePath())).getMessage();
    }

    @Test
    void refusesInvalidAndIncompatibleFilesAndKeepsTheDatabaseInUse() throws Exception {
        LocalizationManager locMan = LocalizationManager.getInstance();
        DatabaseManager dbm = DatabaseManager.getInstance();
        Connection con = dbm.getConnection();

        // An empty file and a copy without properties rows count as invalid. A copy with
        // user_version 1 counts as incompatible, while the accepted copies use 2.
        assertEquals(locMan.getString("dbmanager.db.invalid"), refusal(dbm, database("empty.sqlite", null, null)));
        assertEquals(locMan.getString("dbmanager.db.invalid"), refusal(dbm, database("norows.sqlite", 2, "DELETE FROM properties")));
        assertEquals(locMan.getString("dbmanager.db.incompatible"), refusal(dbm, database("v1.sqlite", 1, null)));
        // After the three refusals the same Connection object is still in use and the setting is
        // unchanged.
        assertTrue(dbm.isDbFileBuiltIn());
        assertSame(con, dbm.getConnection());
        assertEquals(BUILT_IN, SettingsManager.getInstance().getString("database.file", BUILT_IN));

        // The changed version_name proves that the version info is read from the new file.
        File good = database("good.sqlite", 2, "UPDATE properties SET version_name = 'copy'");
        dbm.setDbFileExternal(good.getAbsolutePath());
        assertFalse(dbm.isDbFileBuiltIn());
        assertEquals(good.getAbsolutePath(), SettingsManager.getInstance().getString("database.file"));
        assertNotSame(con, dbm.getConnection());
        assertEquals("copy", dbm.getVersionInfo().versionName);
    }

    @Test
    void fallsBackToTheBuiltInDatabase() throws Exception {
        // a saved external file that is gone at the next start
        SettingsManager.getInstance().putString("database.file", mDir.resolve("gone.sqlite").toString());
        // Stands in for a restart: the next getInstance finds the saved file missing and uses the
        // built-in database.
        Shutdownables.shutdownAll();
        assertTrue(DatabaseManager.getInstance().isDbFileBuiltIn());

        // an external file that is no longer compatible when it is connected to
        DatabaseManager dbm = DatabaseManager.getInstance();
        File f = database("external.sqlite", 2, null);
        dbm.setDbFileExternal(f.getAbsolutePath());
        // The version is raised to 3 after the file was accepted, so the fall-back happens on the
        // later getConnection, not on setDbFileExternal.
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + f)) {
            con.createStatement().execute("PRAGMA user_version = 3");
        }
        dbm.getConnection();
        assertTrue(dbm.isDbFileBuiltIn());
        // 4 is the version code the built-in database reports, which shows that it is the database
        // in use again.
        assertEquals(4, dbm.getVersionInfo().versionCode);
        assertEquals(BUILT_IN, SettingsManager.getInstance().getString("database.file"));
    }

    @Test
    void connectedFlagAndVersionInfoText() throws Exception {
        LocalizationManager locMan = LocalizationManager.getInstance();
        DatabaseManager dbm = DatabaseManager.getInstance();
        String title = locMan.getString("dbmanager.db.title") + ": ";
        // The status reads 'title: source | version name | count: N'; the built-in data gives the
        // name '2020.11 sample' and 12 factors.
        String count = " | " + locMan.getString("dbmanager.db.ef_count") + ": 12";

        assertFalse(dbm.isConnected());
        assertEquals(title + locMan.getString("dbmanager.db.not_connected"), dbm.versionInfoStringProperty().get());

        dbm.getConnection();
        // The flag and the text change on the FX thread, so each change is awaited before the
        // assertion.
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(dbm.isConnected());
        assertEquals(title + locMan.getString("dbmanager.db.builtin") + " | 2020.11 sample" + count,
                dbm.versionInfoStringProperty().get());

        File f = database("external.sqlite", 2, null);
        dbm.setDbFileExternal(f.getAbsolutePath());
        WaitForAsyncUtils.waitForFxEvents();
        // Choosing a file drops the connection; the flag stays false until the next getConnection.
        assertFalse(dbm.isConnected());
        dbm.getConnection();
        WaitForAsyncUtils.waitForFxEvents();
        // For an external file the source is its absolute path. The copy keeps the name and count
        // of the built-in data.
        assertEquals(title + f.getAbsolutePath() + " | 2020.11 sample" + count, dbm.versionInfoStringProperty().get());

        dbm.disconnect();
        WaitForAsyncUtils.waitForFxEvents();
        assertFalse(dbm.isConnected());
    }
}
