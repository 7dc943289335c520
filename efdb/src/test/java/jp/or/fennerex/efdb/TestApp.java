package jp.or.fennerex.efdb;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Map;

import javafx.application.Application;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import jp.or.fennerex.efdb.managers.SettingsManager;
import jp.or.fennerex.efdb.model.CPool;
import jp.or.fennerex.efdb.model.Country;
import jp.or.fennerex.efdb.model.DistribShape;
import jp.or.fennerex.efdb.model.Fuel;
import jp.or.fennerex.efdb.model.FuelGroup;
import jp.or.fennerex.efdb.model.Gas;
import jp.or.fennerex.efdb.model.GasGroup;
import jp.or.fennerex.efdb.model.IpccCategory;
import jp.or.fennerex.efdb.model.ParameterType;
import jp.or.fennerex.efdb.model.Unit;

import org.testfx.api.FxToolkit;

/**
 * Starts and stops the program in tests as Main does, with a fresh ~/.EFDB whose popover guides are
 * already confirmed (they would cover the controls under the robot).
 */
public class TestApp {

	private static final String[] GUIDES = {"ef_table", "tree.ipcc", "guidelines", "tree.fuels", "tree.cpools",
			"tree.gases", "pane.criteria", "criteria.field", "criteria.operator", "criteria.value"};

	private static Stage sStage;

	/**
	 * Drops the model caches, as a change of the connection state does.
	 */
	public static void resetCaches() throws Exception {
		for (Class<?> c : new Class<?>[] {IpccCategory.class, Fuel.class, FuelGroup.class, Gas.class, GasGroup.class,
				ParameterType.class, Country.class, Unit.class, DistribShape.class, CPool.class}) {
			Method m = c.getDeclaredMethod("resetList");
			m.setAccessible(true);
			m.invoke(null);
		}
	}

	/**
	 * Resets the singletons, the model caches and ~/.EFDB. The caches listen to the first DatabaseManager
	 * only, so after Shutdownables (which a test run repeats, the program not) they would keep the
	 * lists of an earlier database.
	 */
	public static void reset() throws Exception {
		Shutdownables.shutdownAll();
		resetCaches();
		// Loading those classes may have made a DatabaseManager, which opens the settings.
		Shutdownables.shutdownAll();
		File dir = new File(System.getProperty("user.home"), ".EFDB");
		if (dir.exists()) {
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
		}
	}

	/**
	 * Resets the singletons and ~/.EFDB, stores the given settings, then starts Main with args.
	 */
	public static Application start(Map<String, String> settings, String... args) throws Exception {
		reset();
		for (String guide : GUIDES) {
			SettingsManager.getInstance().putBoolean(guide + ".popup.confirmed", true);
		}
		settings.forEach((k, v) -> SettingsManager.getInstance().putString(k, v));
		sStage = FxToolkit.registerPrimaryStage();
		return FxToolkit.setupApplication(Main.class, args);
	}

	public static Application start(String... args) throws Exception {
		return start(Map.of(), args);
	}

	/**
	 * Closes the main window as App > Exit does, then ends the application and its other windows.
	 */
	public static void stop(Application app) throws Exception {
		FxToolkit.setupFixture(() -> sStage.fireEvent(new WindowEvent(sStage, WindowEvent.WINDOW_CLOSE_REQUEST)));
		FxToolkit.cleanupStages();
		FxToolkit.cleanupApplication(app);
	}

	/**
	 * Gives the keyboard to the window whose title matches the regex title (Xvfb has no window
	 * manager to do it).
	 */
	public static void focus(String title) throws Exception {
		new ProcessBuilder("xdotool", "search", "--sync", "--onlyvisible", "--name", title, "windowfocus", "--sync")
				.start().waitFor();
	}

	/**
	 * Answers, from another thread, the next GTK save dialog whose title matches title, as a user
	 * does, with the path of file. Call it before the click that opens the dialog: the click returns
	 * only once the dialog is closed.
	 */
	public static void saveWhenAsked(String title, File file) {
		Thread t = new Thread(() -> {
			try {
				focus(title);
				Thread.sleep(500);
				new ProcessBuilder("xdotool", "key", "ctrl+a", "type", "--delay", "20", file.getAbsolutePath())
						.start().waitFor();
				new ProcessBuilder("xdotool", "key", "Return").start().waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
