package jp.or.fennerex.efdb.scenes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeCell;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.scene.control.skin.TableColumnHeader;

import jp.or.fennerex.efdb.TestApp;
import jp.or.fennerex.efdb.TestDb;
import jp.or.fennerex.efdb.model.CriteriaBox;
import jp.or.fennerex.efdb.model.EmissionFactor;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.controlsfx.control.StatusBar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import sk.lanbelor.controls.LabeledProgressIndicator;

/**
 * The five jobs of the main window, run as a user runs them.
 */
public class MainWindowTest extends FxRobot {

	private static final String SAVE_DIALOG = "Save as Excel file";

	private Application mApp;

	@AfterEach
	public void stop() throws Exception {
		TestApp.stop(mApp);
	}

	private void startOnTestDb() throws Exception {
		mApp = TestApp.start(Map.of("database.file", TestDb.create()));
		waitForSearchScene();
	}

	private void waitForSearchScene() throws Exception {
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> onFx(() -> lookup("#mSplitPane").tryQuery())
				.map(n -> n.getParent() != null && n.getParent().getOpacity() == 1).orElse(false));
	}

	/**
	 * Runs a lookup on the FX thread: the scenes, trees and tables change their nodes there, under
	 * a lookup from the test thread.
	 */
	private static <T> T onFx(Callable<T> lookup) throws Exception {
		return WaitForAsyncUtils.asyncFx(lookup).get();
	}

	private <T extends Node> T node(String query) throws Exception {
		return onFx(() -> lookup(query).query());
	}

	private void waitFor(Callable<Boolean> condition) throws Exception {
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, condition);
	}

	private void search(String count) throws Exception {
		clickOn("#mBtnCriteriaSearch");
		waitFor(() -> count.equals(((Label) node("#mLblResultsCount")).getText())
				&& node("#mVboxResultsTable").getOpacity() == 1);
	}

	@SuppressWarnings("unchecked")
	private List<Integer> shownIds() throws Exception {
		return ((TableView<EmissionFactor>) node("#mTable")).getItems().stream().map(EmissionFactor::getIdView)
				.collect(Collectors.toList());
	}

	private Node row(int idView) throws Exception {
		return onFx(() -> lookup((Node n) -> n instanceof TableRow && ((TableRow<?>) n).getItem() instanceof EmissionFactor
				&& ((EmissionFactor) ((TableRow<?>) n).getItem()).getIdView() == idView).query());
	}

	private Node treeCell(String text) throws Exception {
		return onFx(() -> lookup((Node n) -> n instanceof TreeCell && text.equals(((TreeCell<?>) n).getText())).query());
	}

	private CheckBox treeCheck(String text) throws Exception {
		return onFx(() -> from(lookup((Node n) -> n instanceof TreeCell && ((TreeCell<?>) n).getTreeItem() != null
				&& text.equals(((TreeCell<?>) n).getTreeItem().getValue().toString())).queryAll())
				.lookup(".check-box").query());
	}

	private List<Stage> detailWindows(int idView) {
		return listWindows().stream().filter(w -> w instanceof Stage && w.isShowing())
				.map(w -> (Stage) w).filter(s -> ("Emission factor detail (" + idView + ")").equals(s.getTitle()))
				.collect(Collectors.toList());
	}

	private Node inWindow(Window window, String query) {
		return from(window.getScene().getRoot()).lookup(query).query();
	}

	private static HSSFSheet read(File file) throws Exception {
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> file.length() > 0);
		try (FileInputStream in = new FileInputStream(file)) {
			return new HSSFWorkbook(in).getSheetAt(0);
		}
	}

	private static File exportFile(String name) {
		File file = new File(System.getProperty("user.home"), name);
		file.delete();
		return file;
	}

	@Test
	public void startShowsSplashThenSearchSceneAndDatabaseInfo() throws Exception {
		mApp = TestApp.start();
		waitFor(() -> onFx(() -> lookup((Node n) -> n instanceof LabeledProgressIndicator && n.isVisible()).tryQuery())
				.isPresent());
		waitForSearchScene();
		Stage stage = (Stage) node("#mSplitPane").getScene().getWindow();
		assertEquals("EFDB 2020", stage.getTitle());
		assertEquals("[App, Database, Help]", ((MenuBar) node(".menu-bar")).getMenus().stream().map(m -> m.getText())
				.collect(Collectors.toList()).toString());
		String expected;
		try (Connection con = DriverManager.getConnection("jdbc:sqlite::resource:db/efdb.sqlite");
				ResultSet rs = con.createStatement().executeQuery("SELECT version_name, ef_count FROM properties")) {
			rs.next();
			expected = "Database: Built-in database | " + rs.getString(1) + " | Emission factors: " + rs.getInt(2);
		}
		assertEquals(expected, ((StatusBar) node(".status-bar")).getText());
	}

	@Test
	public void searchWithCategoryGasAndCriterionShowsMatchingFactors() throws Exception {
		startOnTestDb();
		clickOn(treeCell("4 - Waste"));
		assertTrue(node("#mPaneFuels").isDisabled());
		clickOn(treeCell("1 - Energy"));
		assertFalse(node("#mPaneFuels").isDisabled());
		assertTrue(treeCell("1 - Energy").getStyleClass().contains("textColorEnergy"));
		assertEquals("1 - Energy (+ subcategories)", ((TextField) node("#mTxtIpccCategory")).getText());
		clickOn(treeCheck("All gases"));
		Node direct = treeCell("Direct");
		clickOn(onFx(() -> from(direct).lookup(".arrow").queryAll().iterator().next()));
		clickOn(treeCheck("Methane"));
		assertEquals("Methane", ((TextField) node("#mTxtGases")).getText());
		clickOn("#mBtnCriteriaAnd");
		CriteriaBox box = onFx(() -> lookup((Node n) -> n instanceof CriteriaBox).query());
		assertTrue(node("#mBtnCriteriaSearch").isDisabled());
		clickOn(box.getChildren().get(1)).clickOn("Any field");
		assertTrue(node("#mBtnCriteriaSearch").isDisabled());
		clickOn(box.getChildren().get(3)).write("a_b");
		assertFalse(node("#mBtnCriteriaSearch").isDisabled());
		clickOn("#mBtnCriteriaSearch");
		waitFor(() -> node("#mVboxSearchInProgress").isVisible() && !node("#mBtnSearchCancel").isDisabled());
		clickOn("#mBtnSearchCancel");
		waitFor(() -> node("#mBtnSearchCancel").isDisabled());
		assertEquals(List.of(), shownIds());
		search("1");
		assertEquals(List.of(102), shownIds());
	}

	@Test
	public void selectingAResultFillsTheDetailPane() throws Exception {
		startOnTestDb();
		search("4");
		clickOn(row(102));
		assertEquals("Diesel a_b", ((TextArea) node("#mTabTxtDescription")).getText());
		assertEquals("Emission factor detail (102)", ((TitledPane) node("#mPaneEfDetail")).getText());
	}

	@Test
	public void detailWindowShowsExportsAndCloses() throws Exception {
		startOnTestDb();
		search("4");
		doubleClickOn(row(102));
		waitFor(() -> detailWindows(102).size() == 1);
		Stage detail = detailWindows(102).get(0);
		assertEquals("Diesel a_b", ((Label) inWindow(detail, "#mLblEfDesc")).getText());
		assertEquals("3 kg/TJ", ((Label) inWindow(detail, "#mLblEfValue")).getText());
		assertEquals("Germany", ((Label) inWindow(detail, "#mLblSubmitCountry")).getText());
		assertEquals("Gas oil", ((Label) inWindow(detail, "#mLblFuel06")).getText());
		assertEquals("(not applicable)", ((Label) inWindow(detail, "#mLblDateReceived")).getText());
		assertTrue(inWindow(detail, "#mLblMeasStandard").getParent().isVisible());
		assertFalse(inWindow(detail, "#mLblCpool").getParent().isVisible());
		doubleClickOn(row(102));
		assertEquals(1, detailWindows(102).size());

		File file = exportFile("ef102.xls");
		TestApp.saveWhenAsked(SAVE_DIALOG, file);
		clickOn(from(detail.getScene().getRoot()).lookup((Button b) -> "Export".equals(b.getText())).queryButton());
		Map<String, String> values = new java.util.HashMap<>();
		for (Row r : read(file)) {
			if (r.getCell(1) != null) {
				values.put(r.getCell(0).getStringCellValue(), r.getCell(1).getStringCellValue());
			}
		}
		assertEquals("Diesel a_b", values.get("Description"));
		assertEquals("(not applicable)", values.get("Date received"));
		assertEquals("ISO 1", values.get("Measurement standard"));

		TestApp.focus("Emission factor detail \\(102\\)");
		push(KeyCode.ESCAPE);
		waitFor(() -> detailWindows(102).isEmpty());

		clickOn(row(101)).clickOn("#mBtnEfDetail");
		waitFor(() -> detailWindows(101).size() == 1);
		detail = detailWindows(101).get(0);
		assertEquals("2020-01-01", ((Label) inWindow(detail, "#mLblDateReceived")).getText());
		assertFalse(inWindow(detail, "#mLblMeasStandard").getParent().isVisible());
		clickOn(from(detail.getScene().getRoot()).lookup((Button b) -> "Close".equals(b.getText())).queryButton());
		waitFor(() -> detailWindows(101).isEmpty());
	}

	@Test
	public void exportWritesTheFilteredTableWithStatusProgress() throws Exception {
		startOnTestDb();
		search("4");
		rightClickOn(onFx(() -> lookup((Node n) -> n instanceof TableColumnHeader
				&& ((TableColumnHeader) n).getTableColumn() != null
				&& "gases".equals(((TableColumnHeader) n).getTableColumn().getId())).queryAs(Node.class)));
		Node panel = listWindows().get(listWindows().size() - 1).getScene().getRoot();
		clickOn(from(panel).lookup("NONE").queryAs(Node.class));
		clickOn(onFx(() -> from(from(panel).lookup("Methane").queryAs(Node.class).getParent()).lookup(".check-box")
				.queryAs(Node.class)));
		clickOn(from(panel).lookup("APPLY").queryAs(Node.class));
		waitFor(() -> "1".equals(((Label) node("#mLblResultsCount")).getText()));
		List<Double> progress = new ArrayList<>();
		((StatusBar) node(".status-bar")).progressProperty().addListener((o, a, b) -> progress.add(b.doubleValue()));
		File file = exportFile("table.xls");
		TestApp.saveWhenAsked(SAVE_DIALOG, file);
		clickOn("#mBtnExportXls");
		HSSFSheet sheet = read(file);
		assertEquals("EF ID", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("Gases", sheet.getRow(0).getCell(2).getStringCellValue());
		assertEquals(1, sheet.getLastRowNum());
		assertEquals(102, sheet.getRow(1).getCell(0).getNumericCellValue());
		assertEquals("Methane", sheet.getRow(1).getCell(2).getStringCellValue());
		assertTrue(progress.stream().anyMatch(p -> p > 0));
	}
}
