/*
 * Drives the emission-factor search scene: a left pane with an IPCC category tree and check trees
 * for gases, fuels and carbon pools, a criteria area with two parameter-type multi-selects and
 * user-added CriteriaBox rows, and a filterable results table with a detail pane. SearchService
 * reads these controls in a background task, builds a Filters object and hands the rows from
 * EmissionFactor.getList to a TableFilter backing list. ExportService turns the filtered rows into
 * an XLS workbook that is saved after a file dialog. Criteria changes call clearTable, so stale
 * results are discarded, and tree data loads once per database connection, on scene activation.
 */
package jp.or.fennerex.efdb.scenes;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import jp.or.fennerex.efdb.Config;
import jp.or.fennerex.efdb.ErrorMessage;
import jp.or.fennerex.efdb.Utils;
import jp.or.fennerex.efdb.managers.SettingsManager;
import jp.or.fennerex.efdb.model.CPool;
import jp.or.fennerex.efdb.model.CriteriaBox;
import jp.or.fennerex.efdb.model.EmissionFactor;
import jp.or.fennerex.efdb.model.Filters;
import jp.or.fennerex.efdb.model.Fuel;
import jp.or.fennerex.efdb.model.FuelGroup;
import jp.or.fennerex.efdb.model.Gas;
import jp.or.fennerex.efdb.model.GasGroup;
import jp.or.fennerex.efdb.model.IpccCategory;
import jp.or.fennerex.efdb.model.ParameterType;
import jp.or.fennerex.efdb.model.PopOverGuide;
import jp.or.fennerex.efdb.model.TableColumnExt;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.controlsfx.control.CheckTreeView;
import org.controlsfx.control.PopOver;
import org.controlsfx.control.table.TableFilter;

import sk.lanbelor.controls.MultiSelectBox;

/**
 * Implements the CriteriaBox listener so each criteria row reports its removal and changes back
 * through onCriteriaBoxRemove and onCriteriaBoxChanged; the lifecycle hooks onInitialize,
 * onSceneActivated, onSceneDeactivated and onDatabaseDisconnected override the base scene
 * controller.
 */
public class SearchSceneController extends BaseSceneController implements CriteriaBox.CriteriaBoxActionListener {

    /**
     * Comma-separated column ids shown when no column setting has been saved; each id matches a
     * setId call in initTable and applyUserSettings splits this string on commas, so 11 columns
     * start visible and the rest, such as prop_tech or url, start hidden.
     */
    private static final String DEFAULT_COLUMNS = "ef_id_view,ipcc_category,gases,fuel,ef_type,ef_desc,ef_value,ef_unit,source_data,data_quality,submit_name";

    @FXML
    private SplitPane mSplitPane;
    @FXML
    private ComboBox<String> mCbxGuidelines;
    @FXML
    private TitledPane mPaneIpccCat;
    @FXML
    private TreeView<IpccCategory> mTreeIpcc;
    @FXML
    private TitledPane mPaneGases;
    @FXML
    private TitledPane mPaneFuels;
    @FXML
    private TitledPane mPaneCpools;
    @FXML
    private VBox mVboxLeft;
    @FXML
    private Button mBtnLeftPaneCollapse;
    @FXML
    private VBox mVboxCriteria;
    @FXML
    private HBox mHboxCriteriaIpccCategory;
    @FXML
    private TitledPane mPaneCriteria;
    @FXML
    private MultiSelectBox<ParameterType> mCbxParamTypeDefault;
    @FXML
    private MultiSelectBox<ParameterType> mCbxParamTypeOther;
    @FXML
    private Label mLblIpccCategory;
    @FXML
    private TextField mTxtIpccCategory;
    @FXML
    private HBox mHboxCriteriaFuels;
    @FXML
    private Label mLblFuels;
    @FXML
    private TextField mTxtFuels;
    @FXML
    private HBox mHboxCriteriaCpools;
    @FXML
    private Label mLblCpools;
    @FXML
    private TextField mTxtCpools;
    @FXML
    private Label mLblGases;
    @FXML
    private TextField mTxtGases;
    @FXML
    private Label mLblParameterTypeDefault;
    @FXML
    private Label mLblParameterTypeOther;
    @FXML
    private HBox mHboxCriteriaAnd;
    @FXML
    private Pane mPaneCriteriaAnd;
    @FXML
    private Button mBtnCriteriaAnd;
    @FXML
    private Button mBtnCriteriaSearch;
    @FXML
    private StackPane mStackPaneResults;
    @FXML
    private TitledPane mPaneResults;
    @FXML
    private VBox mVboxSearchInProgress;
    @FXML
    private Button mBtnSearchCancel;
    @FXML
    private VBox mVboxResultsTable;
    @FXML
    private TableView<EmissionFactor> mTable;
    @FXML
    private Label mLblResultsCount;
    @FXML
    private Button mBtnEfDetail;
    @FXML
    private Button mBtnExportXls;
    @FXML
    private TitledPane mPaneEfDetail;
    @FXML
    private TextArea mTabTxtDescription;
    @FXML
    private TextArea mTabTxtPropTech;
    @FXML
    private TextArea mTabTxtPropParam;
    @FXML
    private TextArea mTabTxtPropRegional;
    @FXML
    private TextArea mTabTxtPropControl;
    @FXML
    private TextArea mTabTxtPropOther;
    @FXML
    private TextArea mTabTxtEquation;
    @FXML
    private TextArea mTabTxtIpccSheet;
    @FXML
    private TextArea mTabTxtSourceData;
    @FXML
    private TextArea mTabTxtTrefFullref;
    @FXML
    private TextArea mTabTxtTrefAbstract;
    @FXML
    private TextArea mTabTxtDqRef;
    @FXML
    private TextArea mTabTxtDqOtherInfo;
    @FXML
    private TextArea mTabTxtCommentsProvider;
    @FXML
    private TextArea mTabTxtCommentsOthers;
    @FXML
    private TextArea mTabTxtUrl;

    /**
     * Set once onSceneActivated has loaded the trees and parameter types, and cleared by
     * onDatabaseDisconnected so the next activation loads them again from the new connection.
     */
    private boolean mIsDataInitialized;
    /**
     * The three check trees are created in onInitialize rather than injected; their roots persist
     * and only their children are rebuilt by initGasTreeView, initFuelTreeView and
     * initCpoolTreeView.
     */
    private CheckTreeView<Object> mTreeGases;
    private CheckTreeView<Object> mTreeFuels;
    private CheckTreeView<Object> mTreeCpools;
    /**
     * Drives the search button; it observes only the parameter-type boxes, so any code that adds,
     * removes or changes a CriteriaBox must call invalidate on it.
     */
    private CriteriaValidBinding mCriteriaValidBinding;
    private SearchService mSearchService;
    private ExportService mExportService;
    /**
     * The LinkedHashMap keeps the order columns are put in initTable, which fixes both the table
     * column order and the XLS column order; lookups by id such as "fuel" toggle column
     * visibility.
     */
    private Map<String, TableColumn<EmissionFactor, ?>> mColMap = new LinkedHashMap<>();
    /**
     * Divider positions captured when the left pane is hidden and restored when the expand button
     * puts it back.
     */
    private double[] mSplitPaneLastDividerPosition;
    /**
     * Created on the first successful search and reused afterwards; it stays null until then,
     * which clearTable checks for.
     */
    private TableFilter<EmissionFactor> mTableFilter;
    /**
     * Detail windows currently open, each carrying its emission factor id as user data, so
     * showDetail can focus an existing window instead of opening a second one; all are closed on
     * scene deactivation.
     */
    private final List<Stage> mEfDetailStages = new ArrayList<>();

    /**
     * Wires the scene once after FXML injection: layout listeners, bindings that freeze input
     * while a service runs, the three check trees and the results table.
     */
    @Override
    public void onInitialize() {
        // Both services must exist before the bindings below, which read their runningProperty;
        // creating them later would make those calls throw a NullPointerException.
        initSearchService();
        initExportService();
        // Caps the left pane at 30% of the split pane width; a 1000 px wide split pane lets the
        // left pane grow to at most 300 px.
        mVboxLeft.maxWidthProperty().bind(mSplitPane.widthProperty().multiply(0.3));
        // An expanded pane takes spare vertical space and a collapsed one shrinks to its header,
        // so expanded panes share the column's height.
        mPaneIpccCat.expandedProperty().addListener((observable, oldValue, newValue) -> {
            VBox.setVgrow(mPaneIpccCat, newValue ? Priority.ALWAYS : Priority.NEVER);
        });
        mPaneGases.expandedProperty().addListener((observable, oldValue, newValue) -> {
            VBox.setVgrow(mPaneGases, newValue ? Priority.ALWAYS : Priority.NEVER);
        });
        mPaneFuels.expandedProperty().addListener((observable, oldValue, newValue) -> {
            VBox.setVgrow(mPaneFuels, newValue ? Priority.ALWAYS : Priority.NEVER);
        });
        mPaneCpools.expandedProperty().addListener((observable, oldValue, newValue) -> {
            VBox.setVgrow(mPaneCpools, newValue ? Priority.ALWAYS : Priority.NEVER);
        });
        // Only two guideline versions are offered; the saved choice is restored before the
        // listener is attached, so restoring it does not run onGuidelinesChanged before any data
        // is loaded.
        mCbxGuidelines.setItems(FXCollections.observableArrayList("2006", "1996"));
        mCbxGuidelines.getSelectionModel().select(SettingsManager.getInstance().getString(SettingsManager.Keys.IPCC_GUIDELINES_VERSION, "2006"));
        mCbxGuidelines.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> onGuidelinesChanged());
        // The same binding repeats for the trees and the criteria box: input is frozen while
        // either a search or an export runs, since both tasks read the current selections.
        mCbxGuidelines.disableProperty().bind(mSearchService.runningProperty().or(mExportService.runningProperty()));
        PopOverGuide.create(mCbxGuidelines, mResources.getString("guidelines.popup.guide"), SettingsManager.Keys.GUIDELINES_POPUP_CONFIRMED, PopOver.ArrowLocation.LEFT_CENTER);
        Tooltip.install(mBtnLeftPaneCollapse, new Tooltip(mResources.getString("pane.left.hide")));
        // Hiding the left pane borrows the scene manager's root menu button as the expand button;
        // its handler is replaced on each collapse, re-adds the pane at index 0 with the saved
        // divider positions, then hides the button again.
        mBtnLeftPaneCollapse.setOnAction(e -> {
            mSplitPaneLastDividerPosition = mSplitPane.getDividerPositions();
            mSplitPane.getItems().remove(mVboxLeft);
            Button btnExpand = mSceneManager.getRootMenuButton();
            btnExpand.setText(">");
            Tooltip.install(btnExpand, new Tooltip(mResources.getString("pane.left.show")));
            btnExpand.setOnAction(e2 -> {
                mSplitPane.getItems().add(0, mVboxLeft);
                mSplitPane.setDividerPositions(mSplitPaneLastDividerPosition);
                btnExpand.setVisible(false);
            });
            btnExpand.setVisible(true);
        });
        mTreeIpcc.disableProperty().bind(mSearchService.runningProperty().or(mExportService.runningProperty()));
        // Only non-null selections reach onIpccCategoryChanged, so clearing the tree root on
        // disconnect leaves the fuel and carbon-pool panes as they were.
        mTreeIpcc.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && newValue.getValue() != null) {
                onIpccCategoryChanged(newValue.getValue());
            }
        });
        mTreeIpcc.setCellFactory(tv -> new TreeCell<IpccCategory>() {
            @Override
            protected void updateItem(IpccCategory item, boolean empty) {
                // Cells are reused for different categories, so the four colour classes from an
                // earlier item are removed first; without this a reused cell would keep the old
                // colour alongside the new one.
                getStyleClass().remove("textColorEnergy");
                getStyleClass().remove("textColorIppu");
                getStyleClass().remove("textColorAgriculture");
                getStyleClass().remove("textColorWaste");
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item.toString());
                    // Only non-empty cells get a colour class, taken from the category itself.
                    getStyleClass().add(item.getTextColorStyleClass());
                }
            }
        });
        PopOverGuide.create(mTreeIpcc, mResources.getString("tree.ipcc.popup.guide"), SettingsManager.Keys.TREE_IPCC_POPUP_CONFIRMED, PopOver.ArrowLocation.LEFT_CENTER);
        // The gas tree gets a fixed root labelled from the resources; initGasTreeView fills it
        // with gas groups and gases, and every change to the checked list runs
        // onTreeGasesCheckChanged.
        mTreeGases = new CheckTreeView<>();
        mTreeGases.disableProperty().bind(mSearchService.runningProperty().or(mExportService.runningProperty()));
        CheckBoxTreeItem<Object> rootGases = new CheckBoxTreeItem<>(mResources.getString("tree.gases.root"));
        rootGases.setExpanded(true);
        mTreeGases.setRoot(rootGases);
        mTreeGases.getCheckModel().getCheckedItems().addListener(new ListChangeListener<TreeItem<Object>>() {
            @Override
            public void onChanged(Change<? extends TreeItem<Object>> c) {
                onTreeGasesCheckChanged();
            }
        });
        PopOverGuide.create(mTreeGases, mResources.getString("tree.gases.popup.guide"), SettingsManager.Keys.TREE_GASES_POPUP_CONFIRMED, PopOver.ArrowLocation.LEFT_CENTER);
        mPaneGases.setContent(mTreeGases);
        // Built like the gas tree; its children depend on the selected guidelines and are rebuilt
        // by initFuelTreeView.
        mTreeFuels = new CheckTreeView<>();
        mTreeFuels.disableProperty().bind(mSearchService.runningProperty().or(mExportService.runningProperty()));
        CheckBoxTreeItem<Object> rootFuels = new CheckBoxTreeItem<>(mResources.getString("tree.fuels.root"));
        rootFuels.setExpanded(true);
        mTreeFuels.setRoot(rootFuels);
        mTreeFuels.getCheckModel().getCheckedItems().addListener(new ListChangeListener<TreeItem<Object>>() {
            @Override
            public void onChanged(Change<? extends TreeItem<Object>> c) {
                onTreeFuelsCheckChanged();
            }
        });
        PopOverGuide.create(mTreeFuels, mResources.getString("tree.fuels.popup.guide"), SettingsManager.Keys.TREE_FUELS_POPUP_CONFIRMED, PopOver.ArrowLocation.LEFT_CENTER);
        mPaneFuels.setContent(mTreeFuels);
        // Carbon pools form a flat list under the root, filled by initCpoolTreeView.
        mTreeCpools = new CheckTreeView<>();
        mTreeCpools.disableProperty().bind(mSearchService.runningProperty().or(mExportService.runningProperty()));
        CheckBoxTreeItem<Object> rootCpools = new CheckBoxTreeItem<>(mResources.getString("tree.cpools.root"));
        rootCpools.setExpanded(true);
        mTreeCpools.setRoot(rootCpools);
        mTreeCpools.getCheckModel().getCheckedItems().addListener(new ListChangeListener<TreeItem<Object>>() {
            @Override
            public void onChanged(Change<? extends TreeItem<Object>> c) {
                onTreeCpoolsCheckChanged();
            }
        });
        PopOverGuide.create(mTreeCpools, mResources.getString("tree.cpools.popup.guide"), SettingsManager.Keys.TREE_CPOOLS_POPUP_CONFIRMED, PopOver.ArrowLocation.LEFT_CENTER);
        // Managed follows visible, so the hidden carbon-pool pane takes no layout space. The pane
        // is shown only when carbon pools are enabled.
        mPaneCpools.managedProperty().bind(mPaneCpools.visibleProperty());
        mPaneCpools.setContent(mTreeCpools);
        // When Config.CPOOLS_ENABLED is false the pane stays hidden and takes no space, though
        // initCpoolTreeView still fills its tree.
        mPaneCpools.setVisible(Config.CPOOLS_ENABLED);
        mVboxCriteria.disableProperty().bind(mSearchService.runningProperty().or(mExportService.runningProperty()));
        // The fuel and carbon-pool criteria rows drop out of layout when onIpccCategoryChanged
        // hides them; each criteria label is pinned to the IPCC category label's width so all
        // labels line up in one column.
        mHboxCriteriaFuels.managedProperty().bind(mHboxCriteriaFuels.visibleProperty());
        mLblFuels.minWidthProperty().bind(mLblIpccCategory.widthProperty());
        mLblFuels.maxWidthProperty().bind(mLblIpccCategory.widthProperty());
        mHboxCriteriaCpools.managedProperty().bind(mHboxCriteriaCpools.visibleProperty());
        mLblCpools.minWidthProperty().bind(mLblIpccCategory.widthProperty());
        mLblCpools.maxWidthProperty().bind(mLblIpccCategory.widthProperty());
        mLblGases.minWidthProperty().bind(mLblIpccCategory.widthProperty());
        mLblGases.maxWidthProperty().bind(mLblIpccCategory.widthProperty());
        mPaneCriteriaAnd.minWidthProperty().bind(mLblIpccCategory.widthProperty());
        mPaneCriteriaAnd.maxWidthProperty().bind(mLblIpccCategory.widthProperty());
        mLblParameterTypeDefault.minWidthProperty().bind(mLblIpccCategory.widthProperty());
        mLblParameterTypeDefault.maxWidthProperty().bind(mLblIpccCategory.widthProperty());
        mLblParameterTypeOther.minWidthProperty().bind(mLblIpccCategory.widthProperty());
        mLblParameterTypeOther.maxWidthProperty().bind(mLblIpccCategory.widthProperty());
        PopOverGuide.create(mPaneCriteria, mResources.getString("pane.criteria.popup.guide"), SettingsManager.Keys.PANE_CRITERIA_POPUP_CONFIRMED, PopOver.ArrowLocation.TOP_CENTER);
        // Each tooltip is a new instance with a half-second show delay and a ten-second display
        // time; the variable only holds the one being configured.
        Tooltip toolTip = new Tooltip(mResources.getString("ef.fuel_info"));
        toolTip.setShowDelay(Duration.millis(500));
        toolTip.setShowDuration(Duration.seconds(10));
        mTxtFuels.setTooltip(toolTip);
        toolTip = new Tooltip(mResources.getString("ef.cpool_info"));
        toolTip.setShowDelay(Duration.millis(500));
        toolTip.setShowDuration(Duration.seconds(10));
        mTxtCpools.setTooltip(toolTip);
        toolTip = new Tooltip(mResources.getString("ef.ef_type_default_info"));
        toolTip.setShowDelay(Duration.millis(500));
        toolTip.setShowDuration(Duration.seconds(10));
        mCbxParamTypeDefault.setTooltip(toolTip);
        // A selection change in either parameter-type box clears the results and calls setNullable
        // on the other box with true exactly when this box has something selected;
        // CriteriaValidBinding observes both nullable properties, so the search button is
        // re-evaluated.
        mCbxParamTypeDefault.getSelectedItems().addListener(new ListChangeListener<ParameterType>() {
            @Override
            public void onChanged(Change<? extends ParameterType> c) {
                clearTable();
                mCbxParamTypeOther.setNullable(mCbxParamTypeDefault.getSelectedItems().size() > 0);
            }
        });
        toolTip = new Tooltip(mResources.getString("ef.ef_type_other_info"));
        toolTip.setShowDelay(Duration.millis(500));
        toolTip.setShowDuration(Duration.seconds(10));
        mCbxParamTypeOther.setTooltip(toolTip);
        mCbxParamTypeOther.getSelectedItems().addListener(new ListChangeListener<ParameterType>() {
            @Override
            public void onChanged(Change<? extends ParameterType> c) {
                clearTable();
                mCbxParamTypeDefault.setNullable(mCbxParamTypeOther.getSelectedItems().size() > 0);
            }
        });
        // Search is enabled only while CriteriaValidBinding computes true.
        mCriteriaValidBinding = new CriteriaValidBinding();
        mBtnCriteriaSearch.disableProperty().bind(mCriteriaValidBinding.not());
        mPaneResults.expandedProperty().addListener((observable, oldValue, newValue) -> {
            VBox.setVgrow(mPaneResults, newValue ? Priority.ALWAYS : Priority.NEVER);
        });
        // Cancel is clickable only while a search runs; a cancelled search never reaches the
        // success handler, so no rows are added.
        mBtnSearchCancel.setOnAction(e -> mSearchService.cancel());
        mBtnSearchCancel.disableProperty().bind(mSearchService.runningProperty().not());
        // initTable binds the table to mExportService, so it too has to run after
        // initExportService.
        initTable();
    }

    /**
     * Creates the search service and attaches its failure, success and running handlers; service
     * event handlers run on the FX thread, so they may touch the controls directly.
     */
    private void initSearchService() {
        mSearchService = new SearchService();
        mSearchService.setOnFailed(event -> {
            ErrorMessage.show(mSceneManager.getWindow(), mResources.getString("err.db.fetch"), event.getSource().getException());
        });
        mSearchService.setOnSucceeded(event -> {
            // The TableFilter is built lazily on the first result and then reused; its
            // filtered-list listener keeps the count label and the export button in step with the
            // rows that pass the column filters.
            if (mTableFilter == null) {
                TableFilter.Builder<EmissionFactor> builder = TableFilter.forTableView(mTable);
                builder.lazy(true);
                mTableFilter = builder.apply();
                mTableFilter.getFilteredList().addListener(new ListChangeListener<EmissionFactor>() {
                    @Override
                    public void onChanged(Change<? extends EmissionFactor> c) {
                        mLblResultsCount.setText(String.valueOf(c.getList().size()));
                        mBtnExportXls.setDisable(c.getList().isEmpty());
                    }
                });
            }
            // Rows are copied into the backing list, then the service's own list is cleared; the
            // table keeps its rows because addAll copied the references.
            mTableFilter.getBackingList().addAll(mSearchService.getValue());
            // The criteria pane folds away only when at least one row survives the column filters,
            // leaving more room for the results.
            if (mTableFilter.getFilteredList().size() > 0) {
                mPaneCriteria.setExpanded(false);
            }
            mSearchService.getValue().clear();
        });
        mSearchService.runningProperty().addListener((observable, oldValue, newValue) -> {
            // The XOR is true only when the running flag actually flipped; on start the results
            // fade out over 300 ms while the progress box fades in, on stop the reverse, and each
            // fade-out is given a callback that hides its box.
            if (oldValue ^ newValue) {
                if (newValue) {
                    Utils.fadeOut(mVboxResultsTable, 300, () -> mVboxResultsTable.setVisible(false));
                    mVboxSearchInProgress.setVisible(true);
                    Utils.fadeIn(mVboxSearchInProgress, 300, null);
                } else {
                    Utils.fadeOut(mVboxSearchInProgress, 300, () -> mVboxSearchInProgress.setVisible(false));
                    mVboxResultsTable.setVisible(true);
                    Utils.fadeIn(mVboxResultsTable, 300, null);
                }
            }
        });
    }

    /**
     * Builds the workbook on a worker thread; saving happens in the success handler because the
     * FileChooser dialog must run on the FX thread.
     */
    private void initExportService() {
        mExportService = new ExportService();
        mExportService.setOnFailed(event -> {
            ErrorMessage.show(mSceneManager.getWindow(), mResources.getString("err.export"), event.getSource().getException());
        });
        mExportService.setOnSucceeded(event -> {
            try {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle(mResources.getString("export.save"));
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel (*.xls)", "*.xls"));
                // The suggested name embeds the current time as yyyyMMdd-HHmm, so an export
                // started at 09:07 ends in -0907.xls; the dialog opens in the user's home
                // directory.
                fileChooser.setInitialFileName(String.format("EFDB_export_%s.xls", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm"))));
                fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                File file = fileChooser.showSaveDialog(mSceneManager.getWindow());
                // A null file means the dialog was cancelled, and nothing is written.
                if (file != null) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        mExportService.getValue().write(out);
                    }
                }
            } catch (Exception exc) {
                ErrorMessage.show(mSceneManager.getWindow(), mResources.getString("err.export"), exc);
            } finally {
                // Runs whether the workbook was written, the dialog cancelled or writing failed:
                // the sheet is removed and the workbook closed, and errors from this cleanup are
                // dropped so they cannot replace the message shown above.
                try {
                    mExportService.getValue().removeSheetAt(0);
                    mExportService.getValue().close();
                } catch (Exception e) {}
            }
        });
        mExportService.progressProperty().addListener((observable, oldValue, newValue) -> {
            // A task's progress starts at -1, meaning indeterminate, and the > 0 test maps that to
            // 0; otherwise the fraction is shown, e.g. 120 of 400 rows gives 0.3.
            mSceneManager.getStatusBar().setProgress(newValue.doubleValue() > 0 && mExportService.isRunning() ? newValue.doubleValue() : 0);
        });
        // The export button is disabled for the whole run and re-enabled when it ends; this
        // listener and the filtered-list listener both set the flag, and whichever fires last
        // decides.
        mExportService.runningProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                mSceneManager.getStatusBar().setProgress(0);
            }
            mBtnExportXls.setDisable(newValue);
        });
    }

    /**
     * Reapplies saved columns and divider on every activation, but loads categories, gases, fuels,
     * carbon pools and parameter types only the first time after each connection.
     */
    @Override
    public void onSceneActivated() {
        super.onSceneActivated();
        applyUserSettings();
        if (!mIsDataInitialized) {
            initIpccCategoryView();
            initGasTreeView();
            initFuelTreeView();
            initCpoolTreeView();
            initCriteria();
            mIsDataInitialized = true;
        }
        // The root menu button doubles as the expand button, so it is shown only while the left
        // pane is out of the split pane.
        mSceneManager.getRootMenuButton().setVisible(!mSplitPane.getItems().contains(mVboxLeft));
    }

    /**
     * Resets the loaded flag, stops both services and empties the IPCC tree, parameter boxes and
     * results; the check trees keep their items until the next activation rebuilds them.
     */
    @Override
    public void onDatabaseDisconnected() {
        super.onDatabaseDisconnected();
        mIsDataInitialized = false;
        mSearchService.cancel();
        mExportService.cancel();
        mTreeIpcc.setRoot(null);
        mCbxParamTypeDefault.clear();
        mCbxParamTypeOther.clear();
        clearTable();
    }

    /**
     * Stops both services before saving settings, hides the borrowed expand button and closes
     * every detail window, then returns what the base class returns.
     */
    @Override
    public boolean onSceneDeactivated() {
        mSearchService.cancel();
        mExportService.cancel();
        saveUserSettings();
        mSceneManager.getRootMenuButton().setVisible(false);
        mEfDetailStages.forEach(s -> s.close());
        mEfDetailStages.clear();
        return super.onSceneDeactivated();
    }

    private void applyUserSettings() {
        // A column is visible only if its id is in the saved list; a saved value of "gases,fuel"
        // leaves exactly those two columns shown.
        List<String> visibleColumnKeys = Arrays.asList(SettingsManager.getInstance().getString(SettingsManager.Keys.EF_TABLE_COLUMNS, DEFAULT_COLUMNS).split(","));
        mTable.getColumns().forEach(c -> c.setVisible(visibleColumnKeys.contains(c.getId())));
        // A stored position of 0, the default when nothing was saved, leaves the FXML divider
        // untouched.
        double position = SettingsManager.getInstance().getDouble(SettingsManager.Keys.SEARCH_SCENE_DIVIDER_POSITION, 0);
        if (position > 0) {
            mSplitPane.setDividerPosition(0, position);
        }
    }

    private void saveUserSettings() {
        // Stores visible column ids in table order as one comma string, the format
        // applyUserSettings splits.
        SettingsManager.getInstance().putString(SettingsManager.Keys.EF_TABLE_COLUMNS,
                mTable.getColumns().stream().filter(c -> c.isVisible()).map(c -> c.getId()).collect(Collectors.joining(",")));
        // With the left pane collapsed the split pane holds one item and has no divider, so no
        // position is saved and the earlier value is kept.
        if (mSplitPane.getDividerPositions().length > 0) {
            SettingsManager.getInstance().putDouble(SettingsManager.Keys.SEARCH_SCENE_DIVIDER_POSITION, mSplitPane.getDividerPositions()[0]);
        }
        SettingsManager.getInstance().putString(SettingsManager.Keys.IPCC_GUIDELINES_VERSION, mCbxGuidelines.getSelectionModel().getSelectedItem());
    }

    /**
     * The IPCC tree and the fuel tree are loaded per guideline version, so only they are rebuilt;
     * gases and carbon pools are loaded without it.
     */
    private void onGuidelinesChanged() {
        initIpccCategoryView();
        initFuelTreeView();
        clearTable();
    }

    /**
     * Builds a fresh tree for the selected guidelines and installs it even when loading fails, so
     * the categories added before the error still show; selecting the root runs
     * onIpccCategoryChanged through the selection listener.
     */
    private void initIpccCategoryView() {
        TreeItem<IpccCategory> root = new TreeItem<>(IpccCategory.getRoot(mResources.getString("tree.ipcc.root")));
        root.setExpanded(true);
        try {
            addIpccCategoriesToParent(mCbxGuidelines.getSelectionModel().getSelectedItem(), root);
        } catch (Exception e) {
            ErrorMessage.show(mSceneManager.getWindow(), mResources.getString("err.ipcc.tree"), e, true);
        }
        mTreeIpcc.setRoot(root);
        mTreeIpcc.getSelectionModel().select(root);
    }

    private void addIpccCategoriesToParent(String guidelines, TreeItem<IpccCategory> parent) throws Exception {
        // Each call fetches the full category list and keeps the direct children of parent: under
        // the root, categories with no parent; otherwise those whose parent equals parent's code.
        // A non-final category recurses before being attached, so its subtree is complete when
        // added.
        List<IpccCategory> list = IpccCategory.getAll(guidelines).stream().filter(c -> parent.getValue().isRoot() ? c.getParent() == null : parent.getValue().getCode().equals(c.getParent())).collect(Collectors.toList());
        for (IpccCategory c : list) {
            TreeItem<IpccCategory> ti = new TreeItem<>(c);
            if (!c.isFinal()) {
                addIpccCategoriesToParent(guidelines, ti);
            }
            parent.getChildren().add(ti);
        }
    }

    private void onIpccCategoryChanged(IpccCategory category) {
        // The test is true only when the pane's state disagrees with the category, so disable and
        // expansion change only on a transition; moving between two categories that both have
        // fuels keeps whatever collapse the user chose.
        if (mPaneFuels.isDisabled() == category.hasFuels()) {
            mPaneFuels.setDisable(!category.hasFuels());
            mPaneFuels.setExpanded(category.hasFuels());
        }
        if (mPaneCpools.isDisable() == category.hasCpools()) {
            mPaneCpools.setDisable(!category.hasCpools());
            mPaneCpools.setExpanded(category.hasCpools());
        }
        // A non-final category is labelled with a subcategory suffix; the root keeps its plain
        // label.
        String txtIpccCat = category.toString();
        if (!category.isRoot() && !category.isFinal()) {
            txtIpccCat += " (+ " + mResources.getString("txt.ipcc.subcategories") + ")";
        }
        mTxtIpccCategory.setText(txtIpccCat);
        mHboxCriteriaFuels.setVisible(category.hasFuels());
        mHboxCriteriaCpools.setVisible(category.hasCpools());
        // The fuel column is always registered in initTable; a carbon-pool column is toggled only
        // when one was registered under "cpool".
        mColMap.get("fuel").setVisible(category.hasFuels());
        if (mColMap.containsKey("cpool")) {
            mColMap.get("cpool").setVisible(category.hasCpools());
        }
        clearTable();
    }

    /**
     * Rebuilds the gas tree: checks are cleared first, then each group is added with the gases
     * whose group id matches, and finally the root is checked, which cascades through the
     * CheckBoxTreeItems so every gas starts checked.
     */
    private void initGasTreeView() {
        mTreeGases.getCheckModel().clearChecks();
        TreeItem<Object> root = mTreeGases.getRoot();
        root.getChildren().clear();
        try {
            ObservableList<GasGroup> ggList = GasGroup.getAll();
            ObservableList<Gas> gList = Gas.getAll();
            // A gas whose group id matches no group is not shown; if either list fails to load,
            // the tree keeps only its root.
            ggList.forEach(gg -> {
                CheckBoxTreeItem<Object> ggItem = new CheckBoxTreeItem<>(gg);
                List<Gas> ggGasList = gList.stream()
                        .filter(g -> gg.getId().equals(g.getGroupId()))
                        .collect(Collectors.toList());
                ggGasList.forEach(g -> {
                    ggItem.getChildren().add(new CheckBoxTreeItem<>(g));
                });
                root.getChildren().add(ggItem);
            });
        } catch (SQLException e) {
            ErrorMessage.show(mSceneManager.getWindow(), mResources.getString("err.gases.tree"), e, true);
        }
        mTreeGases.getCheckModel().check(root);
    }

    private void onTreeGasesCheckChanged() {
        clearTable();
        try {
            // All or none checked shows the root label, meaning no gas filter; otherwise the
            // checked gas names are joined in check-list order, e.g. gases named A and B give "A,
            // B".
            if (isAllGasesSelected()) {
                mTxtGases.setText(mResources.getString("tree.gases.root"));
            } else {
                mTxtGases.setText(mTreeGases.getCheckModel().getCheckedItems()
                        .stream()
                        .filter(i -> i.getValue() instanceof Gas)
                        .map(i -> ((Gas)i.getValue()).getName())
                        .collect(Collectors.joining(", ")));
            }
        } catch (Exception e) {
            // Not waited for: this runs inside the check model's change.
            ErrorMessage.show(mSceneManager.getWindow(), mResources.getString("err.gases.tree"), e, false);
            e.printStackTrace();
        }
    }

    /**
     * Counts only checked Gas leaves, ignoring group and root items; zero checked is treated like
     * all, so 0 of 7 and 7 of 7 both return true and 3 of 7 returns false. SearchService uses the
     * same test to skip the gas filter.
     */
    private boolean isAllGasesSelected() throws Exception {
        long gasCount = Gas.getAll().size();
        long checkCount = mTreeGases.getCheckModel().getCheckedItems().stream().filter(i -> i.getValue() instanceof Gas).count();
        if (checkCount == 0 || checkCount == gasCount) {
            return true;
        }
        return false;
    }

    /**
     * Unlike gases, fuels are matched to their group by group name, and both lists come from the
     * selected guidelines version; the root is checked at the end so all fuels start checked.
     */
    private void initFuelTreeView() {
        mTreeFuels.getCheckModel().clearChecks();
        TreeItem<Object> root = mTreeFuels.getRoot();
        root.getChildren().clear();
        try {
            String guidelines = mCbxGuidelines.getSelectionModel().getSelectedItem();
            List<FuelGroup> fgList = FuelGroup.getAll(guidelines);
            List<Fuel> fList = Fuel.getAll(guidelines);
            for (FuelGroup fg : fgList) {
                CheckBoxTreeItem<Object> fgItem = new CheckBoxTreeItem<>(fg);
                List<Fuel> fgFuelList = fList.stream()
                        .filter(f -> fg.getName().equals(f.getGroup()))
                        .collect(Collectors.toList());
                fgFuelList.forEach(f -> {
                    fgItem.getChildren().add(new CheckBoxTreeItem<>(f));
                });
                root.getChildren().add(fgItem);
            }
        } catch (Exception e) {
            ErrorMessage.show(mSceneManager.getWindow(), mResources.getString("err.fuels.tree"), e, true);
        }
        mTreeFuels.getCheckModel().check(root);
    }

    private void onTreeFuelsCheckChanged() {
        clearTable();
        try {
            if (isAllFuelsSelected()) {
                mTxtFuels.setText(mResources.getString("tree.fuels.root"));
            } else {
                mTxtFuels.setText(mTreeFuels.getCheckModel().getCheckedItems()
                        .stream()
                        .filter(i -> i.getValue() instanceof Fuel)
                        .map(i -> ((Fuel)i.getValue()).getName())
                        .collect(Collectors.joining(", ")));
            }
        } catch (Exception e) {
            // Not waited for: this runs inside the check model's change.
            ErrorMessage.show(mSceneManager.getWindow(), mResources.getString("err.fuels.tree"), e, false);
            e.printStackTrace();
        }
    }

    private boolean isAllFuelsSelected() throws Exception {
        // Compares against the fuel count for the current guidelines version, the same list
        // initFuelTreeView loaded.
        long fuelCount = Fuel.getAll(mCbxGuidelines.getSelectionModel().getSelectedItem()).size();
        long checkCount = mTreeFuels.getCheckModel().getCheckedItems().stream().filter(i -> i.getValue() instanceof Fuel).count();
        if (checkCount == 0 || checkCount == fuelCount) {
            return true;
        }
        return false;
    }

    /**
     * Carbon pools have no groups, so each pool sits directly under the root; checking the root
     * checks all of them.
     */
    private void initCpoolTreeView() {
        mTreeCpools.getCheckModel().clearChecks();
        TreeItem<Object> root = mTreeCpools.getRoot();
        root.getChildren().clear();
        try {
            List<CPool> cpList = CPool.getAll();
            cpList.forEach(cp -> {
                root.getChildren().add(new CheckBoxTreeItem<>(cp));
            });
        } catch (Exception e) {
            ErrorMessage.show(mSceneManager.getWindow(), mResources.getString("err.cpools.tree"), e, true);
        }
        mTreeCpools.getCheckModel().check(root);
    }

    private void onTreeCpoolsCheckChanged() {
        clearTable();
        try {
            if (isAllCpoolsSelected()) {
                mTxtCpools.setText(mResources.getString("tree.cpools.root"));
            } else {
                mTxtCpools.setText(mTreeCpools.getCheckModel().getCheckedItems()
                        .stream()
                        .filter(i -> i.getValue() instanceof CPool)
                        .map(i -> ((CPool)i.getValue()).getName())
                        .collect(Collectors.joining(", ")));
            }
        } catch (Exception e) {
            // Not waited for: this runs inside the check model's change.
            ErrorMessage.show(mSceneManager.getWindow(), mResources.getString("err.cpools.tree"), e, false);
            e.printStackTrace();
        }
    }

    private boolean isAllCpoolsSelected() throws Exception {
        // Same rule as for gases: none or all checked pools mean no carbon-pool filter.
        long cpCount = CPool.getAll().size();
        long checkCount = mTreeCpools.getCheckModel().getCheckedItems().stream().filter(i -> i.getValue() instanceof CPool).count();
        if (checkCount == 0 || checkCount == cpCount) {
            return true;
        }
        return false;
    }

    /**
     * Both boxes start with every parameter type selected, which SearchService treats as no
     * parameter-type filter.
     */
    private void initCriteria() {
        try {
            mCbxParamTypeDefault.setItems(FXCollections.observableArrayList(ParameterType.getAll(ParameterType.Type.DEFAULT)));
            mCbxParamTypeDefault.getItems().forEach(i -> mCbxParamTypeDefault.setSelected(i, true));
            mCbxParamTypeOther.setItems(FXCollections.observableArrayList(ParameterType.getAll(ParameterType.Type.OTHER)));
            mCbxParamTypeOther.getItems().forEach(i -> mCbxParamTypeOther.setSelected(i, true));
        } catch (SQLException e) {
            ErrorMessage.show(mSceneManager.getWindow(), mResources.getString("err.criteria.parameter.type"), e, true);
        }
    }

    /**
     * Builds every column in code and registers each in mColMap under its id; those ids are what
     * DEFAULT_COLUMNS and the saved settings refer to, and the map is what export iterates.
     */
    private void initTable() {
        mTable.setPlaceholder(new Label(mResources.getString("table.no.data")));
        TableColumn<EmissionFactor, Integer> colIdView = new TableColumn<>("EF ID");
        colIdView.setCellValueFactory(tc -> new SimpleObjectProperty<>(tc.getValue().getIdView()));
        colIdView.setId("ef_id_view");
        // Suppress any context menu assigned to the column
        colIdView.contextMenuProperty().addListener((observable, oldMenu, newMenu) -> {
            if (newMenu != null) {
                colIdView.setContextMenu(null);
            }
        });
        mColMap.put(colIdView.getId(), colIdView);
        TableColumn<EmissionFactor, String> colIpccCat = new TableColumn<>(mResources.getString("ef.ipcc_categories"));
        // The IPCC and fuel columns read the guidelines selection each time a cell value is
        // requested, so after switching version the matching values show; any selection other than
        // "2006" picks the 1996 values.
        colIpccCat.setCellValueFactory(tc -> new SimpleStringProperty(mCbxGuidelines.getSelectionModel().getSelectedItem().equals("2006") ? tc.getValue().getIpccCategories06AsString() : tc.getValue().getIpccCategories96AsString()));
        colIpccCat.setId("ipcc_category");
        colIpccCat.setPrefWidth(200);
        mColMap.put(colIpccCat.getId(), colIpccCat);
        TableColumn<EmissionFactor, String> colGases = new TableColumn<>(mResources.getString("ef.gases"));
        colGases.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getGasesAsString()));
        colGases.setId("gases");
        colGases.setPrefWidth(200);
        mColMap.put(colGases.getId(), colGases);
        // TableColumnExt takes a second resource string; applyTableColumnTooltips calls
        // applyTooltip only on such columns.
        TableColumnExt<EmissionFactor, Fuel> colFuel = new TableColumnExt<>(mResources.getString("ef.fuel"), mResources.getString("ef.fuel_info"));
        colFuel.setCellValueFactory(tc -> new SimpleObjectProperty<>(mCbxGuidelines.getSelectionModel().getSelectedItem().equals("2006") ? tc.getValue().getFuel06() : tc.getValue().getFuel96()));
        colFuel.setId("fuel");
        colFuel.setPrefWidth(200);
        mColMap.put(colFuel.getId(), colFuel);
        TableColumnExt<EmissionFactor, ParameterType> colType = new TableColumnExt<>(mResources.getString("ef.ef_type"), mResources.getString("ef.ef_type_info"));
        colType.setCellValueFactory(tc -> new SimpleObjectProperty<>(tc.getValue().getType()));
        colType.setId("ef_type");
        colType.setPrefWidth(150);
        mColMap.put(colType.getId(), colType);
        TableColumnExt<EmissionFactor, String> colDesc = new TableColumnExt<>(mResources.getString("ef.ef_desc"), mResources.getString("ef.ef_desc_info"));
        colDesc.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getDescription()));
        // Long text columns use the wrapping cell factory from Utils; the URL column at the end
        // uses its hyperlink factory instead.
        colDesc.setCellFactory(Utils.createTextWrappingTableCell);
        colDesc.setId("ef_desc");
        colDesc.setPrefWidth(200);
        mColMap.put(colDesc.getId(), colDesc);
        TableColumnExt<EmissionFactor, String> colPropTech = new TableColumnExt<>(mResources.getString("ef.prop_tech"), mResources.getString("ef.prop_tech_info"));
        colPropTech.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getPropTech()));
        colPropTech.setCellFactory(Utils.createTextWrappingTableCell);
        colPropTech.setId("prop_tech");
        colPropTech.setPrefWidth(200);
        mColMap.put(colPropTech.getId(), colPropTech);
        TableColumnExt<EmissionFactor, String> colPropParam = new TableColumnExt<>(mResources.getString("ef.prop_param"), mResources.getString("ef.prop_param_info"));
        colPropParam.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getPropParam()));
        colPropParam.setCellFactory(Utils.createTextWrappingTableCell);
        colPropParam.setId("prop_param");
        colPropParam.setPrefWidth(200);
        mColMap.put(colPropParam.getId(), colPropParam);
        TableColumnExt<EmissionFactor, String> colPropRegional = new TableColumnExt<>(mResources.getString("ef.prop_regional"), mResources.getString("ef.prop_regional_info"));
        colPropRegional.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getPropRegional()));
        colPropRegional.setCellFactory(Utils.createTextWrappingTableCell);
        colPropRegional.setId("prop_regional");
        colPropRegional.setPrefWidth(200);
        mColMap.put(colPropRegional.getId(), colPropRegional);
        TableColumnExt<EmissionFactor, String> colPropControl = new TableColumnExt<>(mResources.getString("ef.prop_control"), mResources.getString("ef.prop_control_info"));
        colPropControl.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getPropControl()));
        colPropControl.setCellFactory(Utils.createTextWrappingTableCell);
        colPropControl.setId("prop_control");
        colPropControl.setPrefWidth(200);
        mColMap.put(colPropControl.getId(), colPropControl);
        TableColumn<EmissionFactor, String> colPropOther = new TableColumn<>(mResources.getString("ef.prop_other"));
        colPropOther.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getPropOther()));
        colPropOther.setCellFactory(Utils.createTextWrappingTableCell);
        colPropOther.setId("prop_other");
        colPropOther.setPrefWidth(200);
        mColMap.put(colPropOther.getId(), colPropOther);
        TableColumn<EmissionFactor, String> colValue = new TableColumn<>(mResources.getString("ef.ef_value"));
        colValue.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getValue()));
        colValue.setId("ef_value");
        colValue.setPrefWidth(120);
        // The value, unit and both uncertainty columns get the same context-menu suppression as
        // the ID column.
        colValue.contextMenuProperty().addListener((observable, oldMenu, newMenu) -> {
            if (newMenu != null) {
                colValue.setContextMenu(null);
            }
        });
        mColMap.put(colValue.getId(), colValue);
        TableColumn<EmissionFactor, String> colUnit = new TableColumn<>(mResources.getString("ef.unit"));
        // The unit is converted with toString, so export sees a String for this column rather than
        // the unit object.
        colUnit.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getUnit().toString()));
        colUnit.setId("ef_unit");
        colUnit.setPrefWidth(120);
        colUnit.contextMenuProperty().addListener((observable, oldMenu, newMenu) -> {
            if (newMenu != null) {
                colUnit.setContextMenu(null);
            }
        });
        mColMap.put(colUnit.getId(), colUnit);
        TableColumn<EmissionFactor, String> colEquation = new TableColumn<>(mResources.getString("ef.ef_equation"));
        colEquation.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getEquation()));
        colEquation.setCellFactory(Utils.createTextWrappingTableCell);
        colEquation.setId("equation");
        colEquation.setPrefWidth(200);
        mColMap.put(colEquation.getId(), colEquation);
        TableColumn<EmissionFactor, String> colSheet = new TableColumn<>(mResources.getString("ef.ipcc_sheet"));
        colSheet.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getWorksheet()));
        colSheet.setCellFactory(Utils.createTextWrappingTableCell);
        colSheet.setId("worksheet");
        colSheet.setPrefWidth(200);
        mColMap.put(colSheet.getId(), colSheet);
        TableColumnExt<EmissionFactor, String> colSourceData = new TableColumnExt<>(mResources.getString("ef.source_data"), mResources.getString("ef.source_data_info"));
        colSourceData.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getSourceData()));
        colSourceData.setCellFactory(Utils.createTextWrappingTableCell);
        colSourceData.setId("source_data");
        colSourceData.setPrefWidth(200);
        mColMap.put(colSourceData.getId(), colSourceData);
        TableColumn<EmissionFactor, String> colTrefFullref = new TableColumn<>(mResources.getString("ef.tref_fullref"));
        colTrefFullref.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getTrefFullref()));
        colTrefFullref.setCellFactory(Utils.createTextWrappingTableCell);
        colTrefFullref.setId("tref_fullref");
        colTrefFullref.setPrefWidth(200);
        mColMap.put(colTrefFullref.getId(), colTrefFullref);
        TableColumn<EmissionFactor, String> colTrefAbstract = new TableColumn<>(mResources.getString("ef.tref_abstract"));
        colTrefAbstract.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getTrefAbstract()));
        colTrefAbstract.setCellFactory(Utils.createTextWrappingTableCell);
        colTrefAbstract.setId("tref_abstract");
        colTrefAbstract.setPrefWidth(200);
        mColMap.put(colTrefAbstract.getId(), colTrefAbstract);
        TableColumn<EmissionFactor, String> colUncLower = new TableColumn<>(mResources.getString("ef.uncertainty_lower"));
        // Uncertainty bounds come as strings, so export writes them as text rather than numbers.
        colUncLower.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getConfLower()));
        colUncLower.setId("ef_conf_lower");
        colUncLower.setPrefWidth(120);
        colUncLower.contextMenuProperty().addListener((observable, oldMenu, newMenu) -> {
            if (newMenu != null) {
                colUncLower.setContextMenu(null);
            }
        });
        mColMap.put(colUncLower.getId(), colUncLower);
        TableColumn<EmissionFactor, String> colUncUpper = new TableColumn<>(mResources.getString("ef.uncertainty_upper"));
        colUncUpper.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getConfUpper()));
        colUncUpper.setId("ef_conf_upper");
        colUncUpper.setPrefWidth(120);
        colUncUpper.contextMenuProperty().addListener((observable, oldMenu, newMenu) -> {
            if (newMenu != null) {
                colUncUpper.setContextMenu(null);
            }
        });
        mColMap.put(colUncUpper.getId(), colUncUpper);
        TableColumn<EmissionFactor, String> colDataQuality = new TableColumn<>(mResources.getString("ef.data_quality"));
        colDataQuality.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getDataQuality()));
        colDataQuality.setCellFactory(Utils.createTextWrappingTableCell);
        colDataQuality.setId("data_quality");
        colDataQuality.setPrefWidth(200);
        mColMap.put(colDataQuality.getId(), colDataQuality);
        TableColumn<EmissionFactor, String> colDqRef = new TableColumn<>(mResources.getString("ef.dq_ref"));
        colDqRef.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getDqRef()));
        colDqRef.setCellFactory(Utils.createTextWrappingTableCell);
        colDqRef.setId("dq_ref");
        colDqRef.setPrefWidth(200);
        mColMap.put(colDqRef.getId(), colDqRef);
        TableColumn<EmissionFactor, String> colDqOtherInfo = new TableColumn<>(mResources.getString("ef.dq_other_info"));
        colDqOtherInfo.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getDqOtherInfo()));
        colDqOtherInfo.setCellFactory(Utils.createTextWrappingTableCell);
        colDqOtherInfo.setId("dq_other_info");
        colDqOtherInfo.setPrefWidth(200);
        mColMap.put(colDqOtherInfo.getId(), colDqOtherInfo);
        TableColumn<EmissionFactor, String> colCommentsProvider = new TableColumn<>(mResources.getString("ef.comments_provider"));
        colCommentsProvider.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getCommentsProvider()));
        colCommentsProvider.setCellFactory(Utils.createTextWrappingTableCell);
        colCommentsProvider.setId("comments_provider");
        colCommentsProvider.setPrefWidth(200);
        mColMap.put(colCommentsProvider.getId(), colCommentsProvider);
        TableColumn<EmissionFactor, String> colCommentsOthers = new TableColumn<>(mResources.getString("ef.comments_others"));
        colCommentsOthers.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getCommentsOthers()));
        colCommentsOthers.setCellFactory(Utils.createTextWrappingTableCell);
        colCommentsOthers.setId("comments_others");
        colCommentsOthers.setPrefWidth(200);
        mColMap.put(colCommentsOthers.getId(), colCommentsOthers);
        TableColumn<EmissionFactor, String> colSubmitName = new TableColumn<>(mResources.getString("ef.submit_name"));
        colSubmitName.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getSubmitName()));
        colSubmitName.setCellFactory(Utils.createTextWrappingTableCell);
        colSubmitName.setId("submit_name");
        colSubmitName.setPrefWidth(150);
        mColMap.put(colSubmitName.getId(), colSubmitName);
        TableColumn<EmissionFactor, String> colUrl = new TableColumn<>(mResources.getString("ef.url"));
        colUrl.setCellValueFactory(tc -> new SimpleStringProperty(tc.getValue().getUrl()));
        colUrl.setCellFactory(Utils.createHyperLinkTableCell);
        colUrl.setId("url");
        colUrl.setPrefWidth(200);
        mColMap.put(colUrl.getId(), colUrl);
        // Table column order is the map's insertion order above.
        mTable.getColumns().addAll(mColMap.values());
        // A double-click on a filled row opens its detail window; empty trailing rows are ignored.
        mTable.setRowFactory(tv -> {
            TableRow<EmissionFactor> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty() && row.getItem() != null) {
                    showDetail(row.getItem());
                }
            });
            return row ;
        });
        // Selection fills the detail pane; a null selection, as after clearTable, empties it.
        mTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            onEmissionFactorSelected(newValue);
        });
        // The table is locked while the export task walks the filtered list.
        mTable.disableProperty().bind(mExportService.runningProperty());
        mBtnEfDetail.disableProperty().bind(mTable.getSelectionModel().selectedItemProperty().isNull());
        // applyTooltip is called again each time the pointer enters the table.
        mTable.setOnMouseEntered(e -> applyTableColumnTooltips());
        // The guide pops over only when the table has rows, since onBeforePopOver returns false
        // for a null or empty item list; afterwards the mouse-entered handler is set again.
        PopOverGuide.create(mTable, mResources.getString("table.popup.guide"), SettingsManager.Keys.EF_TABLE_POPUP_CONFIRMED, PopOver.ArrowLocation.BOTTOM_CENTER, new PopOverGuide.PopOverListener() {
            @Override
            public boolean onBeforePopOver() {
                applyTableColumnTooltips();
                if (mTable.getItems() != null && mTable.getItems().size() > 0) {
                    return true;
                }
                return false;
            }

            @Override
            public void onAfterPopOver() {
                mTable.setOnMouseEntered(e -> applyTableColumnTooltips());
            }
        });
    }

    /**
     * Only TableColumnExt columns get tooltips; plain columns are skipped.
     */
    private void applyTableColumnTooltips() {
        mTable.getColumns().forEach(c -> {
            if (c instanceof TableColumnExt) {
                ((TableColumnExt<?, ?>)c).applyTooltip();
            }
        });
    }

    /**
     * Empties the results, resets the column filters and reopens the criteria pane; before the
     * first search there is no TableFilter, so only scrolling, expanding and the count label
     * apply.
     */
    private void clearTable() {
        mTable.scrollToColumnIndex(0);
        mPaneCriteria.setExpanded(true);
        if (mTableFilter != null) {
            mTableFilter.resetFilter();
            // Columns that hide values get all values selected again and every column loses its
            // filter graphic, so the next result set starts unfiltered.
            mTableFilter.getColumnFilters().forEach(cf -> {
                if (cf.isFiltered()) {
                    cf.selectAllValues();
                }
                cf.getTableColumn().setGraphic(null);
            });
            // Clearing the backing list makes the filtered-list listener set the count to 0 and
            // disable export; the next line then blanks the count instead of showing 0.
            mTableFilter.getBackingList().clear();
        }
        mLblResultsCount.setText(null);
    }

    /**
     * Fills the detail tabs from the selected factor, or blanks them all for null; the pane title
     * gets the view id in parentheses, e.g. " (123)" for view id 123.
     */
    private void onEmissionFactorSelected(EmissionFactor ef) {
        mTabTxtPropTech.setText(ef == null ? null : ef.getPropTech());
        mTabTxtPropParam.setText(ef == null ? null : ef.getPropParam());
        mTabTxtPropRegional.setText(ef == null ? null : ef.getPropRegional());
        mTabTxtPropControl.setText(ef == null ? null : ef.getPropControl());
        mTabTxtPropOther.setText(ef == null ? null : ef.getPropOther());
        mTabTxtDescription.setText(ef == null ? null : ef.getDescription());
        mTabTxtEquation.setText(ef == null ? null : ef.getEquation());
        mTabTxtIpccSheet.setText(ef == null ? null : ef.getWorksheet());
        mTabTxtSourceData.setText(ef == null ? null : ef.getSourceData());
        mTabTxtTrefFullref.setText(ef == null ? null : ef.getTrefFullref());
        mTabTxtTrefAbstract.setText(ef == null ? null : ef.getTrefAbstract());
        mTabTxtDqRef.setText(ef == null ? null : ef.getDqRef());
        mTabTxtDqOtherInfo.setText(ef == null ? null : ef.getDqOtherInfo());
        mTabTxtCommentsProvider.setText(ef == null ? null : ef.getCommentsProvider());
        mTabTxtCommentsOthers.setText(ef == null ? null : ef.getCommentsOthers());
        mTabTxtUrl.setText(ef == null ? null : ef.getUrl());
        String paneTitle = mResources.getString("pane.detail.title");
        if (ef != null) {
            paneTitle += " (" + ef.getIdView() + ")";
        }
        mPaneEfDetail.setText(paneTitle);
    }

    @FXML
    private void onBtnCriteriaAndClicked(ActionEvent event) {
        // Creates a row that reports back to this controller; its operator label is sized to the
        // "and" spacer so it lines up with the criteria labels.
        CriteriaBox box = new CriteriaBox(this);
        box.getConditionOpLabel().minWidthProperty().bind(mPaneCriteriaAnd.widthProperty());
        box.getConditionOpLabel().maxWidthProperty().bind(mPaneCriteriaAnd.widthProperty());
        // Only a box added when none exists yet gets the guide pop-over.
        if (mVboxCriteria.getChildren().stream().filter(c -> c instanceof CriteriaBox).findAny().isEmpty()) {
            box.enablePopOverGuide();
        }
        // Inserting at the "and" row's index puts the new box directly above that row, so boxes
        // stack in creation order with the button row last.
        int index = mVboxCriteria.getChildren().indexOf(mHboxCriteriaAnd);
        mVboxCriteria.getChildren().add(index, box);
        // The binding does not observe the children list, so it is invalidated by hand and the new
        // box's validity counts toward the search button.
        mCriteriaValidBinding.invalidate();
        clearTable();
    }

    @Override
    public void onCriteriaBoxRemove(CriteriaBox source) {
        // Once removed, the box no longer counts for validation or the next search, whose filters
        // come only from boxes still in mVboxCriteria.
        mVboxCriteria.getChildren().remove(source);
        mCriteriaValidBinding.invalidate();
        clearTable();
    }

    @Override
    public void onCriteriaBoxChanged() {
        // Called by a box when its content changes; revalidates and discards results built with
        // the old criteria.
        mCriteriaValidBinding.invalidate();
        clearTable();
    }

    @FXML
    private void onBtnCriteriaSearchClicked(ActionEvent event) {
        // restart cancels a running search and starts a new task; results are cleared first
        // because the success handler appends to the backing list.
        clearTable();
        mPaneResults.setExpanded(true);
        mSearchService.restart();
    }

    @FXML
    private void onBtnEfDetailClicked(ActionEvent event) {
        EmissionFactor ef = mTable.getSelectionModel().getSelectedItem();
        if (ef != null) {
            showDetail(ef);
        }
    }

    private void showDetail(EmissionFactor ef) {
        // User data holds the factor id as an Integer; a window already open for this id is only
        // focused.
        Optional<Stage> oStage = mEfDetailStages.stream().filter(s -> ((int)s.getUserData()) == ef.getId()).findFirst();
        if (oStage.isPresent()) {
            oStage.get().requestFocus();
            return;
        }
        try {
            // The detail window gets its own FXML, resources, stylesheet and icon; it is
            // registered before showing and unregistered on a close request, so closing it lets
            // the same factor be opened again.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("EfDetailScene.fxml"), mResources);
            Parent root = loader.load();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("/css/application.css").toExternalForm());
            Stage stage = new Stage();
            stage.setUserData(ef.getId());
            mEfDetailStages.add(stage);
            stage.setOnCloseRequest(event -> mEfDetailStages.remove(stage));
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/appicon.png")));
            stage.setScene(scene);
            stage.setResizable(true);
            EfDetailSceneController ctrl = loader.getController();
            ctrl.setStage(stage);
            ctrl.setEmissionFactor(ef);
            stage.show();
        } catch (Exception e) {
            // This error report passes no owner window, unlike the others in this class.
            ErrorMessage.show(mResources.getString("err.ef.detail"), e);
            e.printStackTrace();
        }
    }

    @FXML
    private void onBtnExportXlsClicked(ActionEvent event) {
        mExportService.restart();
    }

    /**
     * Each restart runs call on a worker thread; it reads the current selections of the trees and
     * boxes, which stay disabled while it runs.
     */
    private class SearchService extends Service<List<EmissionFactor>> {
        @Override
        protected Task<List<EmissionFactor>> createTask() {
            return new Task<>() {
                @Override
                protected List<EmissionFactor> call() throws Exception {
                    Filters filter = new Filters();
                    filter.setGuidelines(mCbxGuidelines.getSelectionModel().getSelectedItem());
                    // The root category adds no category filter; any other selected category is
                    // passed on as the filter.
                    IpccCategory cat = mTreeIpcc.getSelectionModel().getSelectedItem().getValue();
                    if (!cat.isRoot()) {
                        filter.setIpccCategory(cat);
                    }
                    // Fuel and carbon-pool filters are sent only when the category uses them and
                    // the user narrowed the selection; all or none checked sends no filter.
                    if (cat.hasFuels() && !isAllFuelsSelected()) {
                        filter.setFuels(mTreeFuels.getCheckModel().getCheckedItems()
                                .stream()
                                .filter(i -> i.getValue() instanceof Fuel)
                                .map(i -> ((Fuel)i.getValue()))
                                .collect(Collectors.toList()));
                    }
                    if (cat.hasCpools() && !isAllCpoolsSelected()) {
                        filter.setCpools(mTreeCpools.getCheckModel().getCheckedItems()
                                .stream()
                                .filter(i -> i.getValue() instanceof CPool)
                                .map(i -> ((CPool)i.getValue()))
                                .collect(Collectors.toList()));
                    }
                    if (!isAllGasesSelected()) {
                        filter.setGases(mTreeGases.getCheckModel().getCheckedItems()
                                .stream()
                                .filter(i -> i.getValue() instanceof Gas)
                                .map(i -> ((Gas)i.getValue()))
                                .collect(Collectors.toList()));
                    }
                    // A parameter-type filter is sent only when either box is not fully selected,
                    // and then it lists both boxes' selections: with 4 of 4 defaults and 2 of 3
                    // others selected it sends those 6 types.
                    if (mCbxParamTypeDefault.getSelectedItems().size() != ParameterType.getAll(ParameterType.Type.DEFAULT).size()
                            || mCbxParamTypeOther.getSelectedItems().size() != ParameterType.getAll(ParameterType.Type.OTHER).size()) {
                        List<ParameterType> pTypes = new ArrayList<>();
                        pTypes.addAll(mCbxParamTypeDefault.getSelectedItems());
                        pTypes.addAll(mCbxParamTypeOther.getSelectedItems());
                        filter.setParameterTypes(pTypes);
                    }
                    // Only criteria boxes that are enabled and valid contribute a filter; the
                    // others are skipped.
                    filter.setFilters(mVboxCriteria.getChildren().stream().filter(c -> c instanceof CriteriaBox)
                            .filter(c -> ((CriteriaBox)c).isEnabled())
                            .filter(c -> ((CriteriaBox)c).isValid())
                            .map(c -> ((CriteriaBox)c).getFilter())
                            .collect(Collectors.toList()));
                    long startMs = System.currentTimeMillis();
                    List<EmissionFactor> list = EmissionFactor.getList(filter);
                    long endMs = System.currentTimeMillis();
                    // Let the search take at least one second in total
                    long sleep = 1000 - (endMs - startMs);
                    // A query taking 300 ms sleeps 700 ms more, while one taking 1200 ms returns
                    // at once; cancelling the service interrupts the sleep.
                    if (sleep > 0) {
                        Thread.sleep(sleep);
                    }
                    return list;
                }
            };
        }
    }

    /**
     * Builds the XLS from the rows that currently pass the table's column filters: one sheet, a
     * header in row 0 and one row per factor from row 1.
     */
    private class ExportService extends Service<HSSFWorkbook> {
        @Override
        protected Task<HSSFWorkbook> createTask() {
            return new Task<>() {
                @Override
                protected HSSFWorkbook call() throws Exception {
                    IpccCategory cat = mTreeIpcc.getSelectionModel().getSelectedItem().getValue();
                    HSSFWorkbook workbook = new HSSFWorkbook();
                    HSSFSheet sheet = workbook.createSheet();
                    Font font = workbook.createFont();
                    font.setBold(true);
                    // Header cells are bold on a solid 25% grey fill, with both fill colours set
                    // for the solid foreground pattern.
                    CellStyle headerStyle = workbook.createCellStyle();
                    headerStyle.setFont(font);
                    headerStyle.setFillBackgroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
                    headerStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
                    headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    HSSFRow row = sheet.createRow(0);
                    int cellnum = 0;
                    // Every column in mColMap is exported, visible or not, except fuel or
                    // carbon-pool columns when the selected category lacks them; header and data
                    // rows use the same skip test so cells stay aligned.
                    for (TableColumn<EmissionFactor, ?> col : mColMap.values()) {
                        if (("fuel".equals(col.getId()) && !cat.hasFuels()) || ("cpool".equals(col.getId()) && !cat.hasCpools())) {
                            continue;
                        }
                        HSSFCell cell = row.createCell(cellnum++);
                        cell.setCellValue(col.getText());
                        cell.setCellStyle(headerStyle);
                    }
                    int rownum = 1;
                    // Progress is reported per row against the filtered-list size, so 250 rows
                    // give 0.2 after row 50.
                    long totalCount = mTableFilter.getFilteredList().size();
                    long current = 0;
                    for (EmissionFactor ef : mTableFilter.getFilteredList()) {
                        row = sheet.createRow(rownum++);
                        cellnum = 0;
                        for (TableColumn<EmissionFactor, ?> col : mColMap.values()) {
                            if (("fuel".equals(col.getId()) && !cat.hasFuels()) || ("cpool".equals(col.getId()) && !cat.hasCpools())) {
                                continue;
                            }
                            HSSFCell cell = row.createCell(cellnum++);
                            // getCellData runs the column's cell value factory, so exported values
                            // match what the table shows.
                            Object value = col.getCellData(ef);
                            // Dates become SQL dates, strings have line breaks turned into ", ",
                            // Doubles are written as numbers, Integer and Float go through their
                            // string form into a double (42 becomes 42.0), other non-null objects
                            // are written via toString, and null leaves the cell blank.
                            if (value instanceof LocalDate) {
                                cell.setCellValue(Date.valueOf((LocalDate)value));
                            } else if (value instanceof String) {
                                cell.setCellValue(value.toString().replace("\n", ", "));
                            } else if (value instanceof Double) {
                                cell.setCellValue((double)value);
                            } else if (value instanceof Integer || value instanceof Float) {
                                cell.setCellValue(Double.parseDouble(String.valueOf(value)));
                            } else {
                                if (value != null) {
                                    cell.setCellValue(value.toString());
                                }
                            }
                        }
                        updateProgress(++current, totalCount);
                    }
                    return workbook;
                }
            };
        }
    }

    /**
     * True when both parameter-type boxes and every CriteriaBox report valid; it recomputes on its
     * four bound properties and on explicit invalidate calls, since box validity is not observed.
     */
    private class CriteriaValidBinding extends BooleanBinding {
        private CriteriaValidBinding() {
            super.bind(
                    mCbxParamTypeDefault.selectedItemsProperty(),
                    mCbxParamTypeDefault.nullableProperty(),
                    mCbxParamTypeOther.selectedItemsProperty(),
                    mCbxParamTypeOther.nullableProperty());
        }

        @Override
        protected boolean computeValue() {
            // An invalid parameter-type box or criteria row blocks the search here, even though
            // SearchService itself only reads valid rows.
            if (!mCbxParamTypeDefault.isValid() || !mCbxParamTypeOther.isValid()) {
                return false;
            }
            if (mVboxCriteria.getChildren().stream().filter(c -> c instanceof CriteriaBox).filter(c -> !((CriteriaBox)c).isValid()).findFirst().isPresent()) {
                return false;
            }
            return true;
        }
    }
}
