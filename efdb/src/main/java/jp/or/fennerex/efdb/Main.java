/*
 * Serves as the JavaFX entry point: it stores the launch arguments and host services, then builds
 * either the importer scene, when "-importer" is among the arguments, or the root scene. Each
 * scene is loaded from FXML with a localized resource bundle and styled with the shared
 * stylesheet. A failure while building a scene is printed, shown in an error dialog and ends the
 * application. On exit, every registered Shutdownable is shut down.
 */
package jp.or.fennerex.efdb;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import jp.or.fennerex.efdb.importer.ImporterSceneController;
import jp.or.fennerex.efdb.managers.LocalizationManager;
import jp.or.fennerex.efdb.managers.SettingsManager;
import jp.or.fennerex.efdb.scenes.RootSceneController;

public class Main extends Application {
	
	/**
	 * Written once in start and read by openUrl, possibly from other threads; volatile makes the
	 * write visible to them.
	 */
	private static volatile HostServices sHostServices;
	
	public static void main(String[] args) {
		launch(args);
	}
	
	/**
	 * Does nothing before start has run or when url is null.
	 */
	public static void openUrl(String url) {
		if(sHostServices != null && url != null ) {
			sHostServices.showDocument(url);
		}
	}
	
	@Override
	public void start(Stage primaryStage) throws Exception {
		// Copies the raw parameters into a list that the rest of the program reads through
		// Config.ARGS.
		Config.ARGS = new ArrayList<String>(getParameters().getRaw());
		sHostServices = getHostServices();
		//Disable LCD Text Anti-aliasing
		System.setProperty("prism.lcdtext", "false");
		if(Config.ARGS.contains("-importer")) {
			startImporter(primaryStage);
		} else {
			startRootScene(primaryStage);
		}
	}
	
	@Override
	public void stop() throws Exception {
		// Called by JavaFX when the application exits, including after the Platform.exit calls
		// below, so registered callbacks still run on a failed start.
		Shutdownables.shutdownAll();
	}
	
	private void startRootScene(Stage primaryStage) {
		try {
			ResourceBundle rBundle = LocalizationManager.getInstance().getBundle(LocalizationManager.Bundles.SCENE_ROOT);
			FXMLLoader loader = new FXMLLoader(getClass().getResource("scenes/RootScene.fxml"), rBundle);
			//Display stage
			Parent root = loader.load();
			// Hands the stage to the controller that the FXML loader created.
			RootSceneController ctrl = loader.getController();
			ctrl.setMainStage(primaryStage);
			Scene scene = new Scene(root);
			scene.getStylesheets().add(getClass().getResource("/css/application.css").toExternalForm());
			primaryStage.setScene(scene);
			primaryStage.setTitle(Config.APP_TITLE);
			primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/images/appicon.png")));
			// Restores the maximized state saved in the settings.
			primaryStage.setMaximized(SettingsManager.getInstance().getBoolean(SettingsManager.Keys.MAIN_STAGE_MAXIMIZED));
			primaryStage.show();		
		} catch (Exception e) {
			e.printStackTrace();
			ErrorMessage.show(null, "Error starting application", e, true);
			Platform.exit();
		}
	}
	
	private void startImporter(Stage primaryStage) {
		try {
			ResourceBundle rBundle = LocalizationManager.getInstance().getBundle(LocalizationManager.Bundles.IMPORTER);
			FXMLLoader loader = new 
					FXMLLoader(getClass().getResource("importer/ImporterScene.fxml"), rBundle);
			//Display stage
			Parent root = loader.load();
			ImporterSceneController ctrl = loader.getController();
			ctrl.setStage(primaryStage);
			Scene scene = new Scene(root);
			scene.getStylesheets().add(getClass().getResource("/css/application.css").toExternalForm());
			primaryStage.setScene(scene);
			primaryStage.setTitle(rBundle.getString("scene.title"));
			// The importer window has a fixed size and takes its title from the importer bundle's
			// scene.title key.
			primaryStage.setResizable(false);
			primaryStage.show();
		} catch (Exception e) {
			e.printStackTrace();
			ErrorMessage.show(null, "Error starting application", e, true);
			Platform.exit();
		}
	}

}
