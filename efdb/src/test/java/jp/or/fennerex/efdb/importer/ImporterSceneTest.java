/*
 * Drives the importer window through the TestFX robot. Each test starts Main with -importer on a
 * freshly registered primary stage. The after-each hook ends the MySql connection before the
 * stages and the application are torn down. Tests fill the form with type, read fields and labels
 * back through lookup queries, and compare them with texts from the lang.importer bundle.
 * waitUntil caps each wait for background work at 30 seconds. saveDialog drives the native save
 * dialog through xdotool, and the import test reads the written SQLite file back through rows
 * before handing it to DatabaseManager.
 */
package jp.or.fennerex.efdb.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ResourceBundle;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Application;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.NodeQueryUtils;
import org.testfx.util.WaitForAsyncUtils;

import jp.or.fennerex.efdb.Main;
import jp.or.fennerex.efdb.managers.DatabaseManager;

/**
 * The importer window's two jobs, run as a user runs them against the MariaDB that .ci/test starts
 * with stubs/efdb_mysql.sql loaded (port in EFDB_TEST_MYSQL_PORT; the tests fail without it). Its
 * user efdb has a password with characters that a connection address reserves.
 */
class ImporterSceneTest extends FxRobot {

    /**
     * Expected labels come from this bundle, so the assertions follow whatever locale
     * lang.importer resolves to.
     */
    private static final ResourceBundle sBundle = ResourceBundle.getBundle("lang.importer");
    /**
     * Must equal the password of user efdb in the loaded server data, or the successful connects
     * below are refused.
     */
    private static final String PASSWORD = "ef&db#1?";
    /**
     * Kept so closeImporter can pass the same instance to cleanupApplication.
     */
    private Application mApp;

    @BeforeEach
    void startImporter() throws Exception {
        // setupApplication needs a registered primary stage to start Main on.
        FxToolkit.registerPrimaryStage();
        mApp = FxToolkit.setupApplication(Main.class, "-importer");
    }

    @AfterEach
    void closeImporter() throws Exception {
        // The connection is ended first, so a test that finishes while connected does not leave
        // that state behind for the next test.
        MySql.disconnect();
        FxToolkit.cleanupStages();
        FxToolkit.cleanupApplication(mApp);
    }

    @Test
    void connectShowsCountOrErrorAndDisconnectClears() throws Exception {
        // The button is expected to be disabled before any connection field has been filled.
        assertTrue(lookup("#mBtnMysqlConnect").query().isDisabled());
        // The wrong password makes the server refuse. The dialog header is the bundle's error
        // text, and the content carries the server's 'Access denied' message.
        connect(mysqlPort(), "wrong");
        DialogPane error = alert();
        assertEquals(sBundle.getString("err.mysql.connect"), error.getHeaderText());
        assertTrue(error.getContentText().contains("Access denied"), error.getContentText());
        clickOn(error.lookupButton(ButtonType.OK));
        // After the refusal the form is unlocked again, so only the password needs retyping.
        assertMysqlState("btn.connect.connect", "pane.mysql.not_connected", false);

        type("#mTxtMysqlPwd", PASSWORD);
        clickOn("#mBtnMysqlConnect");
        // The count field fills in asynchronously once connected; 4 is the number of factors in
        // the loaded server data.
        waitUntil(() -> "4".equals(text("#mTxtImportEfCount")));
        assertMysqlState("btn.connect.disconnect", "pane.mysql.connected", true);
        assertFalse(lookup("#mPaneImport").query().isDisabled());

        // The same button now disconnects, which clears the count and disables the import pane
        // again.
        clickOn("#mBtnMysqlConnect");
        assertEquals("", text("#mTxtImportEfCount"));
        assertMysqlState("btn.connect.connect", "pane.mysql.not_connected", false);
        assertTrue(lookup("#mPaneImport").query().isDisabled());
    }

    @Test
    void cancelWhileConnecting() throws Exception {
        // A server that takes the connection and never greets keeps the connect running.
        try (ServerSocket silent = new ServerSocket(0)) {
            connect(String.valueOf(silent.getLocalPort()), PASSWORD);
            // While connecting, the button turns into cancel and the fields are locked.
            assertMysqlState("btn.connect.cancel", "pane.mysql.connecting", true);
            // Clicking again cancels, returning to not connected without waiting for any timeout.
            clickOn("#mBtnMysqlConnect");
            assertMysqlState("btn.connect.connect", "pane.mysql.not_connected", false);
        }
    }

    @Test
    void importWritesFileTheMainWindowOpens(@TempDir Path dir) throws Exception {
        connect(mysqlPort(), PASSWORD);
        waitUntil(() -> "4".equals(text("#mTxtImportEfCount")));
        // Import stays disabled until the version code and name are typed.
        assertTrue(lookup("#mBtnImport").query().isDisabled());
        type("#mTxtImportVersionCode", "7");
        type("#mTxtImportVersionName", "Test 7");

        clickOn("#mBtnImport");
        // A null path presses Escape, so this first import is cancelled and must bring up the
        // cancel warning.
        saveDialog(null);
        DialogPane warning = alert();
        assertEquals(sBundle.getString("save.dialog.cancel"), warning.getHeaderText());
        clickOn(warning.lookupButton(ButtonType.OK));

        final Path file = dir.resolve("imported.sqlite");
        clickOn("#mBtnImport");
        saveDialog(file.toString());
        // The finished status is the progress label followed by the finished word in parentheses.
        final String finished = sBundle.getString("label.import_progress") + " ("
                + sBundle.getString("label.import_progress.finished") + ")";
        waitUntil(() -> finished.equals(lookup("#mLblImportStatus").queryAs(Labeled.class).getText()));
        assertEquals(1.0, lookup("#mImportProgressBar").queryAs(ProgressBar.class).getProgress());
        assertEquals(file.toString(), text("#mTxtImportFile"));

        // The file is opened directly over JDBC, so the check does not depend on the program's own
        // database code.
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            // only published factors, with their dates as epoch milliseconds (NULL and zero: NULL)
            assertEquals("1,L," + Timestamp.valueOf("2005-06-15 10:30:00").getTime() + "|2,L,null|3,L,null|4,L,"
                    + Timestamp.valueOf("2010-01-20 00:00:00").getTime(),
                    rows(con, "SELECT ef_id, ef_flag, date_received FROM emission_factor ORDER BY ef_id"));
            // The texts of factor 1 hold <, > and %, and they must arrive unchanged.
            assertEquals("CO2 from crude oil <stationary> combustion,EF = C > 0,Value < 1% uncertain",
                    rows(con, "SELECT ef_desc, ef_equation, comments_provider FROM emission_factor WHERE ef_id=1"));
            // Roots, ordered by ipcc_ord, show that each tree went into its own table with its own
            // top-level codes.
            assertEquals("1|2|5", rows(con, "SELECT ipcc_code FROM ipcc WHERE ipcc_parent IS NULL ORDER BY ipcc_ord"));
            assertEquals("1|2|3", rows(con, "SELECT ipcc_code FROM ipcc2006 WHERE ipcc_parent IS NULL ORDER BY ipcc_ord"));
            // The version code and name are the typed values; ef_count 4 matches the count shown
            // after connecting.
            assertEquals("7,Test 7,4", rows(con, "SELECT version_code, version_name, ef_count FROM properties"));
        }
        // The finally switches back to the built-in database, so later tests are not left on a
        // file that @TempDir removes.
        try {
            DatabaseManager.getInstance().setDbFileExternal(file.toString());
            assertEquals(file.toString(), DatabaseManager.getInstance().getDbFilePath());
        } finally {
            DatabaseManager.getInstance().setDbFileBuiltIn();
        }
    }

    private static String mysqlPort() {
        final String port = System.getenv("EFDB_TEST_MYSQL_PORT");
        // Fails with a clear message when the variable is missing, rather than with a connection
        // error on a null port.
        assertNotNull(port, "EFDB_TEST_MYSQL_PORT is not set: run the tests with .ci/test, which starts MariaDB");
        return port;
    }

    /**
     * Fills every connection field and clicks connect, then returns at once; callers then wait for
     * or assert the state that follows.
     */
    private void connect(String port, String password) {
        type("#mTxtMysqlIpAddress", "127.0.0.1");
        type("#mTxtMysqlPort", port);
        type("#mTxtMysqlDbName", "efdb");
        type("#mTxtMysqlUser", "efdb");
        type("#mTxtMysqlPwd", password);
        clickOn("#mBtnMysqlConnect");
    }

    private void type(String query, String text) {
        // Ctrl+A selects the old text so that write replaces it rather than appending; this is
        // what lets the password be retyped after a refusal.
        clickOn(query).push(KeyCode.CONTROL, KeyCode.A).write(text);
    }

    private String text(String query) {
        return lookup(query).queryAs(TextInputControl.class).getText();
    }

    /**
     * locked is true while connecting or connected. Address and password stand for the whole form.
     */
    private void assertMysqlState(String buttonKey, String paneKey, boolean locked) {
        assertEquals(sBundle.getString(buttonKey), lookup("#mBtnMysqlConnect").queryAs(Labeled.class).getText());
        assertEquals(sBundle.getString(paneKey), lookup("#mPaneMysql").queryAs(TitledPane.class).getText());
        assertEquals(locked, lookup("#mTxtMysqlIpAddress").query().isDisabled());
        assertEquals(locked, lookup("#mTxtMysqlPwd").query().isDisabled());
    }

    private DialogPane alert() throws TimeoutException {
        // TestFX lookups span every open window, so the wait asks for a visible dialog pane before
        // querying it.
        waitUntil(() -> lookup(".dialog-pane").match(NodeQueryUtils.isVisible()).tryQuery().isPresent());
        return lookup(".dialog-pane").queryAs(DialogPane.class);
    }

    /**
     * Answers GTK's save dialog with xdotool: it gets the keyboard only once focused. A null path
     * cancels it.
     */
    private void saveDialog(String path) throws Exception {
        // Polls every 200 ms, up to 50 times (about 10 seconds), until xdotool prints a visible
        // window with the dialog title; an empty output means none has appeared yet.
        String window = "";
        for (int i = 0; i < 50 && window.isEmpty(); i++) {
            Thread.sleep(200);
            window = xdotool("search", "--onlyvisible", "--name", sBundle.getString("save.dialog.title"));
        }
        assertFalse(window.isEmpty(), "no save dialog");
        // xdotool prints one window id per line, and only the first is focused.
        xdotool("windowfocus", window.split("\n")[0]);
        // The pause gives the dialog time to take the keyboard before keys are sent.
        Thread.sleep(500);
        if (path == null) {
            xdotool("key", "Escape");
        } else {
            // Ctrl+A replaces whatever name the dialog proposes with the full path, typed at 20 ms
            // per key.
            xdotool("key", "ctrl+a", "type", "--delay", "20", path);
            xdotool("key", "Return");
        }
    }

    private static String xdotool(String... args) throws Exception {
        // The command is xdotool followed by args unchanged.
        final String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        final Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Stdout is read to the end before waitFor, so the child cannot block on a full pipe. trim
        // drops the trailing newline.
        final String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    private static void waitUntil(Callable<Boolean> condition) throws TimeoutException {
        // Throws TimeoutException after 30 seconds. waitForFxEvents then lets pending FX updates
        // land before the next assertion reads the scene.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, condition);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * Flattens a result to text: columns are joined by ',' and rows by '|', with SQL NULL written
     * as 'null'. For example, rows (1,'L') and (2,NULL) give '1,L|2,null', and no rows gives an
     * empty string.
     */
    private static String rows(Connection con, String sql) throws SQLException {
        final StringJoiner out = new StringJoiner("|");
        try (ResultSet rs = con.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                final StringJoiner row = new StringJoiner(",");
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(String.valueOf(rs.getObject(i)));
                }
                out.add(row.toString());
            }
        }
        return out.toString();
    }

}
