/*
 * Collects independent helpers that share no state. They supply table cell factories for emission
 * factor columns (wrapping text and clickable links), copy bundled resources to disk, and locate
 * the user data folder, the application folder and the user guide. Others log under the EFDB
 * logger, convert between strings and streams, fade node opacity and escape SQL LIKE patterns.
 */
package jp.or.fennerex.efdb;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Callback;
import javafx.util.Duration;

import jp.or.fennerex.efdb.model.EmissionFactor;

public class Utils {
	
	/**
	 * Shows each cell's item in a Text node whose wrapping width follows the column width, so long
	 * strings wrap and the computed row height grows with them.
	 */
	public static Callback<TableColumn<EmissionFactor, String>, TableCell<EmissionFactor, String>> createTextWrappingTableCell = new 
			Callback<TableColumn<EmissionFactor,String>, TableCell<EmissionFactor,String>>() {
				@Override
				public TableCell<EmissionFactor, String> call(TableColumn<EmissionFactor, String> tcol) {
					TableCell<EmissionFactor, String> cell = new TableCell<EmissionFactor, String>();
					Text text = new Text();
					cell.setGraphic(text);
					cell.setPrefHeight(Control.USE_COMPUTED_SIZE);
					text.wrappingWidthProperty().bind(tcol.widthProperty());
					text.textProperty().bind(cell.itemProperty());
					return cell;
				}
			};	
	/**
	 * Shows each cell's item as a hyperlink styled "tableLink"; clicking it opens the link text as
	 * a URL through Main.openUrl.
	 */
	public static Callback<TableColumn<EmissionFactor, String>, TableCell<EmissionFactor, String>> createHyperLinkTableCell = 
			new Callback<TableColumn<EmissionFactor,String>, TableCell<EmissionFactor,String>>() {
				@Override
				public TableCell<EmissionFactor, String> call(TableColumn<EmissionFactor, String> tcol) {
					TableCell<EmissionFactor, String> cell = new TableCell<EmissionFactor, String>();
					Hyperlink link = new Hyperlink();
					link.getStyleClass().add("tableLink");
					cell.setGraphic(link);
					link.textProperty().bind(cell.itemProperty());
					link.setOnAction((event) -> {
						Main.openUrl(link.getText());
					});
					return cell;
				}
			};
	
	@FunctionalInterface
	public static interface FadeListener {
		public void onFadeFinished();
	}
	
	/**
	 * The dialog starts in the user's home folder; returns null when the user cancels, in which
	 * case nothing is written.
	 */
	public static File saveFileFromResourceInteractive(Window owner, String resourcePath, String dialogTitle, String fileName) 
			throws Exception {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(dialogTitle);
		fileChooser.setInitialFileName(fileName);
		fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
		File file = fileChooser.showSaveDialog(owner);
		if(file != null) {
			saveFileFromResource(file, resourcePath);
		}
		return file;
	}
	
	/**
	 * Copies the resource into file in 4096-byte chunks, replacing any existing content, and
	 * closes both streams even if copying fails.
	 */
	public static void saveFileFromResource(File file, String resourcePath) throws Exception {
		FileOutputStream out = null;
		InputStream in = Utils.class.getResourceAsStream(resourcePath);
		try {
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int readBytes;
			while ((readBytes = in.read(buffer)) > 0) {
				out.write(buffer, 0, readBytes);
			}
			out.flush();
		} finally {
			if(out != null) {
				out.close();
			}
			if(in != null) {
				in.close();
			}
		}
	}
	
	/**
	 * Returns the absolute path of the .EFDB folder in the user's home, calling mkdirs first when
	 * it is absent or not a directory.
	 */
	public static String getLocalDirPath() throws Exception {
		File file = new File(System.getProperty("user.home")+File.separator+".EFDB");
		if(!file.exists() || !file.isDirectory()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}
	
	/**
	 * Takes the code source location of this class; when it runs from a jar, the returned folder
	 * is the one holding the jar.
	 */
	public static File getApplicationDirectory() throws Throwable {
		// Resolve through the URI so that escaped characters (e.g. spaces) in the path are decoded
		String jarPath = new File(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		File jar = new File(jarPath);
		if(!jar.exists()) {
			throw new FileNotFoundException("Error resolving application file path:"+jarPath);
		} else if(jar.getParentFile() == null) {
			throw new FileNotFoundException("Error resolving parent folder of application");
		}
		return jar.getParentFile();
	}
	
	public static File getUserGuideFile() throws Throwable {
		// Looks for the user guide next to the application and throws FileNotFoundException when
		// it is absent.
		File userGuideFile = new File(getApplicationDirectory()+File.separator+Config.USER_GUIDE_FILE_NAME);
		if(!userGuideFile.exists()) {
			throw new FileNotFoundException("Could not find user guide file");
		} else {
			return userGuideFile;
		}
	}
	
	public static void log(Level level, String message, Throwable t) {
		Logger.getLogger("EFDB").log(level, message, t);
	}
	
	public static void log(String message, Throwable t) {
		Logger.getLogger("EFDB").log(Level.INFO, message, t);
	}
	
	public static void log(Level level, String message) {
		Logger.getLogger("EFDB").log(level, message);
	}
	
	public static void log(String message) {
		Logger.getLogger("EFDB").log(Level.INFO, message);
	}	
	
	/**
	 * Writes value as UTF-8 and closes both the writer and os, so os can't be used afterwards.
	 */
	public static void stringToStream(String value, OutputStream os) throws IOException {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(value);
		} finally {
			if(writer != null) {
				writer.close();
			}
			if(os != null) {
				os.close();
			}
		}
	}
	
	/**
	 * Reads with the platform default charset and drops line breaks: lines "a" and "b" give "ab".
	 * Closes is when done.
	 */
	public static String streamToString(InputStream is) throws IOException {
		BufferedReader reader = null;
		String line;
		StringBuilder sb = new StringBuilder();
		try {
			reader = new BufferedReader(new InputStreamReader(is));
			while((line = reader.readLine()) != null){
				sb.append(line);
			}
		} finally {
			if(reader != null) {
				reader.close();
			}
			if(is != null) {
				is.close();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Animates opacity from its current value to 0 over duration milliseconds, then calls listener
	 * when it is not null.
	 */
	public static void fadeOut(Node node, double duration, FadeListener listener) {
		DoubleProperty opacity = node.opacityProperty();
		Timeline fadeOut = new Timeline(
				new KeyFrame(
						Duration.ZERO, 
						new KeyValue(opacity, node.getOpacity())
				), 
				new KeyFrame(
						new Duration(duration), 
						(event) -> { 
							if(listener != null) {
								listener.onFadeFinished();
							}
						}, 
						new KeyValue(opacity, 0.0)
				)
		);
		fadeOut.play();		
	}
	
	/**
	 * Same as fadeOut, but animates towards full opacity 1.0.
	 */
	public static void fadeIn(Node node, double duration, FadeListener listener) {
		DoubleProperty opacity = node.opacityProperty();
		Timeline fadeIn = new Timeline(
				new KeyFrame(
						Duration.ZERO, 
						new KeyValue(opacity, node.getOpacity())
				), 
				new KeyFrame(
						new Duration(duration), 
						(event) -> { 
							if(listener != null) {
								listener.onFadeFinished();
							}
						}, 
						new KeyValue(opacity, 1.0)
				)
		);
		fadeIn.play();		
	}
	
	/**
	 * Escapes SQL LIKE wildcards, using '!' as the escape character.
	 */
	public static String escapeSql(String sql) {
		// A null input stays null.
		if(sql == null) {
			return null;
		}
		// '!' is doubled first so the escapes added afterwards aren't escaped again: "50%_!"
		// becomes "50!%!_!!". The result only works where the LIKE clause names '!' as its escape
		// character.
		return sql
				.replace("!", "!!")
				.replace("%", "!%")
				.replace("_", "!_")
				.replace("[", "![")
				.replace("]", "!]");
	}

}
