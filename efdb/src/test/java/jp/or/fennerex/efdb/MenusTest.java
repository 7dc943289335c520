/*
 * Drives the real application, started through FxToolkit on a shared primary stage with a fresh
 * settings file. Every first-use guide except the gases tree's is marked confirmed, so their
 * popovers stay away. After each launch, reflection swaps the HostServices delegate, so opened
 * links are recorded in mUrls and no browser starts. The tests open databases through the
 * desktop's file dialog with xdotool, read alerts, check the About window and the guide file,
 * restart the app to see which settings survive an exit, and hide and restore the left pane.
 */
package jp.or.fennerex.efdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.controlsfx.control.PopOver;
import org.controlsfx.control.StatusBar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.NodeQueryUtils;
import org.testfx.util.WaitForAsyncUtils;

import com.sun.javafx.application.HostServicesDelegate;

import jp.or.fennerex.efdb.managers.LocalizationManager;
import jp.or.fennerex.efdb.managers.SettingsManager;
import jp.or.fennerex.efdb.scenes.MenuController;

/**
 * The jobs of the main window's menus, its kept settings and its left pane, run as a user runs
 * them.
 */
class MenusTest {

	private final FxRobot mRobot = new FxRobot();
	private Stage mStage;
	private Application mApp;
	/** What the program hands the host's browser. */
	private final List<String> mUrls = new ArrayList<>();

	@BeforeEach
	void start() throws Exception {
		// The registered primary stage is reused by every launch, so its maximized state must be
		// reset after each test.
		mStage = FxToolkit.registerPrimaryStage();
		freshSettings();
		// a user who has confirmed every guide but the gases tree's
		for (Field key : SettingsManager.Keys.class.getFields()) {
			// Walks the public constants of SettingsManager.Keys; get(null) reads each static
			// field's value, which is the key string.
			if (key.getName().endsWith("_POPUP_CONFIRMED") && !key.getName().startsWith("TREE_GASES")) {
				SettingsManager.getInstance().putBoolean((String) key.get(null), true);
			}
		}
		launch();
	}

	@AfterEach
	void stop() throws Exception {
		// the program's own exit, which also stops its update-check timer
		mRobot.interact(() -> mStage.fireEvent(new WindowEvent(mStage, WindowEvent.WINDOW_CLOSE_REQUEST)));
		FxToolkit.cleanupStages();
		FxToolkit.cleanupApplication(mApp);
		// Unmaximized, so the next test starts with a normal window.
		mRobot.interact(() -> mStage.setMaximized(false));
		freshSettings();
	}

	private static void freshSettings() throws Exception {
		// Dropping the singletons first means the next getInstance builds a new settings file
		// instead of keeping the old instance.
		Shutdownables.shutdownAll();
		Files.deleteIfExists(Path.of(Utils.getLocalDirPath(), "settings.sqlite"));
	}

	/** Starts as Main does and waits for the search scene on the connected database. */
	private void launch() throws Exception {
		mApp = FxToolkit.setupApplication(Main.class);
		// A | in the status bar appears once a database is connected, as the path and version are
		// joined by it. The short sleep lets the scene settle.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS,
				() -> mRobot.lookup("#mTreeIpcc").tryQuery().isPresent() && statusText().contains("|"));
		WaitForAsyncUtils.sleep(500, TimeUnit.MILLISECONDS);
		// Replaces the private delegate of the app's HostServices; showDocument records the URI
		// instead of opening it.
		Field f = Main.class.getDeclaredField("sHostServices");
		f.setAccessible(true);
		Field d = HostServices.class.getDeclaredField("delegate");
		d.setAccessible(true);
		d.set(f.get(null), new HostServicesDelegate() {
			@Override public String getCodeBase() { return ""; }
			@Override public String getDocumentBase() { return ""; }
			@Override public void showDocument(String uri) { mUrls.add(uri); }
		});
	}

	private String statusText() {
		return mRobot.lookup(".status-bar").queryAs(StatusBar.class).getText();
	}

	private MenuBar menuBar() {
		return mRobot.lookup(".menu-bar").queryAs(MenuBar.class);
	}

	private void clickMenu(String menuId, String itemId) {
		// the focus back on the main window, as a window manager gives it after the open dialog
		mRobot.interact(mStage::requestFocus);
		// Menus are found by id, then clicked by their localized text, as a user would.
		Menu menu = MenuController.findMenu(menuBar(), menuId);
		mRobot.clickOn(menu.getText()).clickOn(MenuController.findMenuItem(menu, itemId).getText());
	}

	/** Picks a file in the open dialog (the desktop's own) as a user types its path. */
	private void openExternal(File file) throws Exception {
		clickMenu("mMenuDb", "mMenuDbExternal");
		// Waits for the dialog window with the localized title and focuses it, giving up after 10
		// seconds.
		new ProcessBuilder("xdotool", "search", "--sync", "--name", LocalizationManager.getInstance().getString("dbmanager.db.open"),
				"windowfocus", "--sync").start().waitFor(10, TimeUnit.SECONDS);
		// Types the path with a 20 ms delay per key, then waits before Return so the dialog has
		// taken all of it.
		new ProcessBuilder("xdotool", "type", "--delay", "20", file.getAbsolutePath()).start().waitFor();
		WaitForAsyncUtils.sleep(500, TimeUnit.MILLISECONDS);
		new ProcessBuilder("xdotool", "key", "Return").start().waitFor();
	}

	/** The header of the error shown, after closing it. */
	private String closeAlert() throws Exception {
		// Waits for a visible dialog, then returns its header after pressing OK.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> mRobot.lookup(".dialog-pane").match(NodeQueryUtils.isVisible())
				.tryQuery().isPresent());
		DialogPane pane = mRobot.lookup(".dialog-pane").queryAs(DialogPane.class);
		String text = pane.getHeaderText();
		mRobot.clickOn(pane.lookupButton(ButtonType.OK));
		return text;
	}

	private static File database(Path dir, String name, Integer userVersion) throws Exception {
		File f = dir.resolve(name).toFile();
		if (userVersion == null) {
			Files.createFile(f.toPath());
		} else {
			try (InputStream in = MenusTest.class.getResourceAsStream("/db/efdb.sqlite")) {
				Files.copy(in, f.toPath());
			}
			try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + f)) {
				con.createStatement().execute("PRAGMA user_version = " + userVersion);
			}
		}
		return f;
	}

	@Test
	void databaseMenuTakesOnlyEfdbDatabases() throws Exception {
		Path dir = Files.createTempDirectory(Path.of(System.getProperty("user.home")), "db");
		File copy = database(dir, "copy.sqlite", 2);
		String builtIn = statusText();
		RadioMenuItem external = (RadioMenuItem) MenuController.findMenuItem(menuBar(), "mMenuDbExternal");

		// An empty file is refused as invalid and user_version 1 as incompatible. Neither changes
		// the status bar or ticks the external item. The copy with version 2 is accepted.
		openExternal(database(dir, "empty.sqlite", null));
		assertEquals(LocalizationManager.getInstance().getString("dbmanager.db.invalid"), closeAlert());
		openExternal(database(dir, "old.sqlite", 1));
		assertEquals(LocalizationManager.getInstance().getString("dbmanager.db.incompatible"), closeAlert());
		assertEquals(builtIn, statusText());
		assertFalse(external.isSelected());

		openExternal(copy);
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> statusText().contains(copy.getAbsolutePath() + " |"));
		assertTrue(external.isSelected());

		// Waits for the search scene to return before switching back to the built-in database.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> mRobot.lookup("#mTreeIpcc").tryQuery().isPresent());
		clickMenu("mMenuDb", "mMenuDbBuiltIn");
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> builtIn.equals(statusText()));
	}

	@Test
	void aboutWindowAndUserGuide() throws Throwable {
		ResourceBundle about = LocalizationManager.getInstance().getBundle("lang.AboutScene");
		clickMenu("mMenuHelp", "mMenuHelpAbout");
		Label version = mRobot.lookup("#mLblVersion").queryAs(Label.class);
		assertEquals(about.getString("version") + " 2020.11", version.getText());
		mRobot.clickOn(about.getString("link.guidelines")).clickOn(about.getString("link.developer"));
		// The two links must open two distinct http addresses.
		assertEquals(2, mUrls.stream().filter(u -> u.startsWith("http")).distinct().count());
		Window window = version.getScene().getWindow();
		mRobot.clickOn(about.getString("btn.ok"));
		assertFalse(window.isShowing());

		// Help > User guide hands this file to the desktop
		File guide = Utils.getUserGuideFile();
		assertEquals(Utils.getApplicationDirectory(), guide.getParentFile());
		// The first four bytes of the guide must be the PDF signature.
		assertEquals("%PDF", new String(Files.readAllBytes(guide.toPath()), 0, 4, "US-ASCII"));
	}

	@Test
	void exitKeepsTheSettingsForTheNextStart() throws Exception {
		clickMenu("mMenuApp", "mMenuAppWeb");
		assertEquals(List.of(Config.Urls.EFDB_URL), mUrls);

		ResourceBundle search = LocalizationManager.getInstance().getBundle("lang.SearchScene");
		// Hovering the gases pane shows its guide, and the confirm button marks it seen, so it is
		// not shown again after the restart.
		mRobot.moveTo("#mPaneGases").clickOn(LocalizationManager.getInstance().getString("popover.guide.confirm"));
		mRobot.clickOn("#mCbxGuidelines").clickOn("1996");
		mRobot.clickOn(".show-hide-columns-button");
		mRobot.clickOn(mRobot.lookup(".context-menu").lookup((Labeled l) -> search.getString("ef.submit_name").equals(l.getText())).queryAs(Node.class));
		mRobot.type(KeyCode.ESCAPE);
		// Moves the divider 60 px left; its new position must survive the restart within 0.005.
		mRobot.drag(".split-pane-divider").moveBy(-60, 0).drop();
		double divider = mRobot.lookup("#mSplitPane").queryAs(SplitPane.class).getDividerPositions()[0];
		mRobot.interact(() -> mStage.setMaximized(true));

		// The Exit item closes the stage; the app is then launched again on the same stage to read
		// back the kept settings.
		clickMenu("mMenuApp", "mMenuAppExit");
		assertFalse(mStage.isShowing());
		FxToolkit.cleanupApplication(mApp);
		mRobot.interact(() -> mStage.setMaximized(false));
		launch();

		assertEquals("1996", mRobot.lookup("#mCbxGuidelines").queryAs(ComboBox.class).getValue());
		TableView<?> table = mRobot.lookup("#mTable").queryAs(TableView.class);
		// The column hidden through the show-hide menu stays hidden.
		assertFalse(table.getColumns().stream().anyMatch(c -> "submit_name".equals(c.getId()) && c.isVisible()));
		assertEquals(divider, mRobot.lookup("#mSplitPane").queryAs(SplitPane.class).getDividerPositions()[0], 0.005);
		assertTrue(mStage.isMaximized());
		mRobot.moveTo("#mPaneGases");
		WaitForAsyncUtils.sleep(500, TimeUnit.MILLISECONDS);
		assertFalse(mRobot.listWindows().stream().anyMatch(w -> w instanceof PopOver && w.isShowing()));
	}

	@Test
	void leftPaneHidesAndShowsAgainAtItsDivider() {
		SplitPane split = mRobot.lookup("#mSplitPane").queryAs(SplitPane.class);
		Node left = mRobot.lookup("#mVboxLeft").query();
		double divider = split.getDividerPositions()[0];
		// The show button is the first Button beside the menu bar and is visible only while the
		// left pane is collapsed.
		Button show = (Button) menuBar().getParent().getChildrenUnmodifiable().stream()
				.filter(n -> n instanceof Button).findFirst().get();
		assertFalse(show.isVisible());

		mRobot.clickOn("#mBtnLeftPaneCollapse");
		assertFalse(split.getItems().contains(left));
		assertTrue(show.isVisible());

		mRobot.clickOn(show);
		assertTrue(split.getItems().contains(left));
		// Restoring the pane puts the divider back where it was before collapsing.
		assertEquals(divider, split.getDividerPositions()[0], 0.005);
		assertFalse(show.isVisible());
	}
}
