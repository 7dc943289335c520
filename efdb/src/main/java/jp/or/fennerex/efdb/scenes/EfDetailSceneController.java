/*
 * Fills a read-only detail window for one emission factor. The FXML load calls initialize, then
 * the caller must call setStage and after that setEmissionFactor. setStage reads the title from
 * the bundle that initialize stored, and setEmissionFactor appends to that title before initData
 * copies each field of the record into its label. Rows for optional values collapse when the value
 * is absent, the measurement rows appear only for one factor type, and the buttons export the
 * record to Excel or close the window.
 */
package jp.or.fennerex.efdb.scenes;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import jp.or.fennerex.efdb.ErrorMessage;
import jp.or.fennerex.efdb.Main;
import jp.or.fennerex.efdb.model.EmissionFactor;

public class EfDetailSceneController implements Initializable {

	@FXML private VBox mVboxAdminInfo;
	@FXML private Label mLblSubmitName;
	@FXML private Label mLblSubmitCountry;
	@FXML private Label mLblSubmitContact;
	@FXML private Label mLblDateCalculated;
	@FXML private Label mLblDateReceived;
	@FXML private Label mLblDatePublished;
	
	@FXML private VBox mVboxTechInfo;
	@FXML private Label mLblGases;
	@FXML private Label mLblIpccCategory96;
	@FXML private Label mLblIpccCategory06;
	@FXML private Label mLblFuel96;
	@FXML private Label mLblFuel06;
	@FXML private Label mLblCpool;
	@FXML private Label mLblPropTech;
	@FXML private Label mLblPropParam;
	@FXML private Label mLblPropRegional;
	@FXML private Label mLblPropControl;
	@FXML private Label mLblPropOther;
	
	@FXML private Label mLblEfDesc;
	@FXML private Label mLblEfValue;
	@FXML private Label mLblEfValueCu;
	@FXML private Label mLblEfEquation;
	@FXML private Label mLblIpccSheet;
	@FXML private Label mLblSourceData;
	
	@FXML private Label mLblTrefFullref;
	@FXML private Label mLblTrefLanguage;
	@FXML private Label mLblTrefAbstract;
	@FXML private Label mLblUncertainty;
	@FXML private Label mLblDataQuality;
	@FXML private Label mLblDistribShape;
	@FXML private Label mLblDqRef;
	@FXML private Label mLblDqOtherInfo;
	
	@FXML private VBox mVboxReview;
	@FXML private Label mLblEfType;
	@FXML private Label mLblMeasStandard;
	@FXML private Label mLblMeasFreq;
	@FXML private Label mLblMeasExtQualControl;
	@FXML private Label mLblMeasDate;
	@FXML private Label mLblCommentsProvider;
	@FXML private Label mLblCommentsOthers;
	@FXML private Hyperlink mLblUrl;

	private ResourceBundle mResources;
	private Stage mStage;
	/**
	 * Set only by setEmissionFactor, and the export handler reads it, so that call must come
	 * before export is used.
	 */
	private EmissionFactor mEf;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		mResources = resources;
		
		// clear the padding of the section boxes
		mVboxAdminInfo.setPadding(new Insets(0, 0, 0, 0));
		mVboxTechInfo.setPadding(new Insets(0, 0, 0, 0));
		mVboxReview.setPadding(new Insets(0, 0, 0, 0));
	}

	public void setStage(Stage stage) {
		mStage = stage;
		// Uses mResources, so this must run after the FXML load has called initialize.
		mStage.setTitle(mResources.getString("ef.detail.title"));
		
		// Escape anywhere in the window raises the same close request as the Close button.
		mStage.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
			if (e.getCode() == KeyCode.ESCAPE) {
				mStage.fireEvent(new WindowEvent(mStage, WindowEvent.WINDOW_CLOSE_REQUEST));
			}
		});
	}
	
	public void setEmissionFactor(EmissionFactor ef) {
		mEf = ef;
		// Needs setStage first so the stage is not null; for a title T and an id view of 42, the
		// title becomes T (42).
		mStage.setTitle(mStage.getTitle() + " (" + mEf.getIdView() + ")");
		initData();
	}
	
	private void initData() {
		// administrative information
		mLblSubmitName.setText(mEf.getSubmitName());
		mLblSubmitCountry.setText(mEf.getSubmitCountry().toString());
		mLblSubmitContact.setText(mEf.getSubmitContact());
		mLblDateCalculated.setText(mEf.getDateCalculated());
		// A missing received date shows the bundle's not-applicable text in parentheses, for
		// example (n/a) if the bundle holds n/a.
		mLblDateReceived.setText(mEf.getDateReceived() == null ? "(" + mResources.getString("not.applicable") + ")" : mEf.getDateReceived().toString());
		mLblDatePublished.setText(mEf.getDatePublished());
		
		// technology information
		mLblGases.setText(mEf.getGasesAsString());
		mLblIpccCategory96.setText(mEf.getIpccCategories96AsString());
		mLblIpccCategory06.setText(mEf.getIpccCategories06AsString());
		
		// fuel 1996
		if (mEf.getFuel96() != null) {
			mLblFuel96.setText(mEf.getFuel96().toString());
		} else {
			// Hiding the parent row and also unmanaging it takes the row out of the layout, so no
			// blank gap is left; the 2006 fuel and cpool rows below are handled the same way.
			mLblFuel96.getParent().setVisible(false);
			mLblFuel96.getParent().setManaged(false);
		}
		
		// fuel 2006
		if (mEf.getFuel06() != null) {
			mLblFuel06.setText(mEf.getFuel06().toString());
		} else {
			mLblFuel06.getParent().setVisible(false);
			mLblFuel06.getParent().setManaged(false);
		}
		
		// cpool
		if (mEf.getCpool() != null) {
			mLblCpool.setText(mEf.getCpool().toString());
		} else {
			mLblCpool.getParent().setVisible(false);
			mLblCpool.getParent().setManaged(false);
		}
		
		// properties
		mLblPropTech.setText(mEf.getPropTech());
		mLblPropParam.setText(mEf.getPropParam());
		mLblPropRegional.setText(mEf.getPropRegional());
		mLblPropControl.setText(mEf.getPropControl());
		mLblPropOther.setText(mEf.getPropOther());
		
		// emission factor information
		mLblEfDesc.setText(mEf.getDescription());
		
		if (mEf.getValue() != null) {
			// With no value the label keeps its FXML text; a null unit still leaves the joining
			// space, so 2.5 with no unit shows as 2.5 followed by a space.
			mLblEfValue.setText(mEf.getValue() + " " + (mEf.getUnit() == null ? "" : mEf.getUnit().toString()));	
		}
		
		if (mEf.getValueCu() != null) {
			// The value in the common unit follows the same rule.
			mLblEfValueCu.setText(mEf.getValueCu() + " " + (mEf.getUnitCommon() == null ? "" : mEf.getUnitCommon().toString()));
		}
		
		mLblEfEquation.setText(mEf.getEquation());
		mLblIpccSheet.setText(mEf.getWorksheet());
		mLblSourceData.setText(mEf.getSourceData());
		
		// technology reference parameters
		mLblTrefFullref.setText(mEf.getTrefFullref());
		mLblTrefLanguage.setText(mEf.getTrefLanguage());
		mLblTrefAbstract.setText(mEf.getTrefAbstract());
		
		// uncertainty
		mLblUncertainty.setText(String.format("%s: %s   %s: %s", 
				mResources.getString("upper"), (mEf.getConfUpper() == null ? mResources.getString("unknown") : mEf.getConfUpper()),
				mResources.getString("lower"), (mEf.getConfLower() == null ? mResources.getString("unknown") : mEf.getConfLower()))
				);
		
		mLblDataQuality.setText(mEf.getDataQuality());
		// A null distribution shape gives an empty label rather than the text null.
		mLblDistribShape.setText(mEf.getDistribShape() == null ? "" : mEf.getDistribShape().toString());
		mLblDqRef.setText(mEf.getDqRef());
		mLblDqOtherInfo.setText(mEf.getDqOtherInfo());
		
		// emission factor type
		mLblEfType.setText(mEf.getType().toString());
		
		// measured parameters
		if (mEf.getType().getId() == 1) {
			// Only factor type id 1 fills the standard, frequency, quality-control and date rows.
			mLblMeasStandard.setText(mEf.getMeasStandard());
			mLblMeasFreq.setText(mEf.getMeasFreq());
			mLblMeasExtQualControl.setText(mEf.getMeasExtQualControl());
			mLblMeasDate.setText(mEf.getMeasDate());
		} else {
			// Any other type collapses all four measurement rows, the same way as the missing fuel
			// rows.
			mLblMeasStandard.getParent().setVisible(false);
			mLblMeasStandard.getParent().setManaged(false);
			mLblMeasFreq.getParent().setVisible(false);
			mLblMeasFreq.getParent().setManaged(false);
			mLblMeasExtQualControl.getParent().setVisible(false);
			mLblMeasExtQualControl.getParent().setManaged(false);
			mLblMeasDate.getParent().setVisible(false);
			mLblMeasDate.getParent().setManaged(false);
		}
		
		mLblCommentsProvider.setText(mEf.getCommentsProvider());
		mLblCommentsOthers.setText(mEf.getCommentsOthers());
		mLblUrl.setText(mEf.getUrl());
		// The link opens whatever text the record gave as its URL, read back from the label at
		// click time.
		mLblUrl.setOnAction(e -> Main.openUrl(mLblUrl.getText()));
	}

	@FXML
	private void onBtnExportClicked(ActionEvent event) {
		try {
			// Any exception from the export is caught and shown in an error dialog with the
			// err.export message, and the window stays open.
			mEf.toExcel(mStage);
		} catch (Exception e) {
			ErrorMessage.show(mStage, mResources.getString("err.export"), e);
		}
	}
	
	@FXML
	private void onBtnCloseClicked(ActionEvent event) {
		mStage.fireEvent(new WindowEvent(mStage, WindowEvent.WINDOW_CLOSE_REQUEST));
	}

}
