/*
 * Runs Database > Update end to end against a stub server in a separate JVM. Before all tests, a
 * temp folder gets a copy of the bundled database set to version 5 and a version.properties naming
 * it, the server starts on that folder, and its port is polled until it accepts connections. The
 * test starts the app as if version 4 were the last download, accepts the offer, and checks that
 * the app switches to the downloaded file.
 */
package jp.or.fennerex.efdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.scene.control.DialogPane;

import org.controlsfx.control.StatusBar;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.NodeQueryUtils;
import org.testfx.util.WaitForAsyncUtils;

import jp.or.fennerex.efdb.managers.DatabaseManager;
import jp.or.fennerex.efdb.managers.LocalizationManager;
import jp.or.fennerex.efdb.managers.SettingsManager;
import jp.or.fennerex.efdb.managers.UpdateManager;

/**
 * Database > Update against stubs/UpdateServer.java on 127.0.0.1:18082, whose folder holds a record
 * for code 5 and a copy of the built-in database with version code 5.
 */
class DatabaseUpdateTest extends FxRobot {

	/**
	 * Must match the filename entry written to version.properties, since the download is expected
	 * under this name in ~/.EFDB.
	 */
	private static final String FILE_NAME = "efdb_update5.sqlite";
	private static Process sStub;
	private static File sFile;

	@BeforeAll
	static void startStub() throws Exception {
		sFile = new File(System.getProperty("user.home"), ".EFDB/" + FILE_NAME);
		Path folder = Files.createTempDirectory("efdb-update");
		Path db = folder.resolve(FILE_NAME);
		try (InputStream in = Main.class.getResourceAsStream("/db/efdb.sqlite")) {
			Files.copy(in, db);
		}
		try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + db);
				PreparedStatement s = con.prepareStatement("UPDATE properties SET version_code = ?, version_name = ?")) {
			s.setInt(1, 5);
			s.setString(2, "Update 5");
			s.executeUpdate();
		}
		Files.writeString(folder.resolve("version.properties"), "code=5\nname=Update 5\nfilename=" + FILE_NAME + "\n");
		// Runs the server as a single-file source program with the same JDK. The relative path
		// resolves from the working directory, so the tests must run from a folder beside stubs.
		sStub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/UpdateServer.java",
				folder.toString(), "18082").inheritIO().start();
		// Up to 101 connection attempts, 200 ms apart, give the server about 20 seconds before the
		// last failure is rethrown.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", 18082)) {
				break;
			} catch (IOException e) {
				if (i == 100) throw e;
				Thread.sleep(200);
			}
		}
	}

	@AfterAll
	static void stopStub() throws Exception {
		sStub.destroy();
		// Without its file, the next start is back on the built-in database.
		Files.deleteIfExists(sFile.toPath());
	}

	@Test
	void updateDownloadsTheNewerDatabaseAndSwitchesToIt() throws Exception {
		// A last download of 4 makes the server's code 5 newer, so an update is offered.
		Application app = TestApp.start(Map.of(SettingsManager.Keys.DATABASE_DOWNLOAD_VERSION, "4"));
		try {
			ResourceBundle bundle = LocalizationManager.getInstance().getBundle("lang.RootScene");
			WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !lookup("#mMenuDb").query().isDisabled());

			clickOn("#mMenuDb").clickOn(bundle.getString("menu.db.update"));
			// The dialog's buttons can be clicked only once it is shown and laid out.
			WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> lookup("Yes").match(NodeQueryUtils.isVisible())
					.tryQuery().isPresent());
			// The confirmation header names the offered version.
			assertTrue(lookup(".dialog-pane").queryAs(DialogPane.class).getHeaderText().contains(": Update 5\n"));
			clickOn("Yes");
			// Waits both for the completed header and for its OK button to be visible, so the
			// click lands.
			WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> lookup(".dialog-pane").match((DialogPane p) ->
					bundle.getString("db.update.completed").equals(p.getHeaderText())).tryQuery().isPresent()
					&& lookup("OK").match(NodeQueryUtils.isVisible()).tryQuery().isPresent());
			clickOn("OK");

			String path = sFile.getAbsolutePath();
			// The status bar shows the file path and the version name, separated by " | ".
			WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> lookup(".status-bar").queryAs(StatusBar.class)
					.getText().contains(path + " | Update 5"));
			assertEquals(path, DatabaseManager.getInstance().getDbFilePath());
			assertEquals(5, UpdateManager.getInstance().getOfflineDbLastDownloadVersion());
		} finally {
			// A failed step leaves no window behind for the next test class.
			TestApp.stop(app);
		}
	}

}
