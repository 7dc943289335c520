/*
 * Backs the About dialog. On load it builds the version label from the bundle's version word plus
 * the version and revision from Config. Its two link handlers open external pages through Main,
 * and OK closes the stage passed to setStage.
 */
package jp.or.fennerex.efdb.scenes;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import jp.or.fennerex.efdb.Config;
import jp.or.fennerex.efdb.Main;

public class AboutSceneController implements Initializable {

	@FXML private Label mLblVersion;

	private ResourceBundle mResources;
	private Stage mStage;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		mResources = resources;
		
		// Only the "version" label comes from the resource bundle. The version number itself comes
		// from Config.
		mLblVersion.setText(String.format("%s %s.%s", mResources.getString("version"), Config.VERSION_NAME, Config.VERSION_NAME_REVISION));
	}

	/**
	 * Must be called before OK is pressed, because the OK handler fires its close request on this
	 * stage.
	 */
	public void setStage(Stage stage) {
		mStage = stage;
	}
	
	@FXML
	private void onIpccGuidelinesClicked(ActionEvent event) {
 		Main.openUrl("https://www.ipcc-nggip.fennerex.or.jp/public/2006gl/index.html");
	}
	
	@FXML
	private void onSpiritIncClicked(ActionEvent event) {
 		Main.openUrl("http://www.lanbelor.sk/en/index.php");
	}

	@FXML
	private void onBtnOkClicked(ActionEvent event) {
		// Fires a close request instead of calling close, so any close-request handlers on the
		// stage run as they would for the title-bar button.
		mStage.fireEvent(new WindowEvent(mStage, WindowEvent.WINDOW_CLOSE_REQUEST));
	}

}
