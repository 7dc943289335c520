package jp.or.fennerex.efdb.managers;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.or.fennerex.efdb.Config;
import jp.or.fennerex.efdb.ErrorMessage;
import jp.or.fennerex.efdb.Shutdownables;
import jp.or.fennerex.efdb.Utils;

/**
 * Class for managing the settings database
 *
 */
public class SettingsManager implements Shutdownables.Shutdownable {
	
	/**
	 * Singleton instance
	 * 
	 */
	private static volatile SettingsManager sSettingsManager;
	/**
	 * Registers the new instance for shutdown. Because shutdown() clears sSettingsManager, a call
	 * after shutdown builds and registers a fresh instance that reloads from disk.
	 */
	public static synchronized SettingsManager getInstance () {
		if (sSettingsManager == null) {
			sSettingsManager = new SettingsManager();
			Shutdownables.add(sSettingsManager);
		}
		return sSettingsManager;
	}
	
	public static class Keys {
		public static final String DATABASE_FILE = "database.file";
		public static final String DATABASE_DOWNLOAD_VERSION = "database.download_version";
		public static final String EF_TABLE_COLUMNS = "ef_table.columns";
		public static final String EF_TABLE_POPUP_CONFIRMED = "ef_table.popup.confirmed";
		public static final String TREE_IPCC_POPUP_CONFIRMED = "tree.ipcc.popup.confirmed";
		public static final String GUIDELINES_POPUP_CONFIRMED = "guidelines.popup.confirmed";
		public static final String TREE_FUELS_POPUP_CONFIRMED = "tree.fuels.popup.confirmed";
		public static final String TREE_CPOOLS_POPUP_CONFIRMED = "tree.cpools.popup.confirmed";
		public static final String TREE_GASES_POPUP_CONFIRMED = "tree.gases.popup.confirmed";
		public static final String PANE_CRITERIA_POPUP_CONFIRMED = "pane.criteria.popup.confirmed";
		public static final String CRITERIA_FIELD_POPUP_CONFIRMED = "criteria.field.popup.confirmed";
		public static final String CRITERIA_OPERATOR_POPUP_CONFIRMED = "criteria.operator.popup.confirmed";
		public static final String CRITERIA_VALUE_POPUP_CONFIRMED = "criteria.value.popup.confirmed";
		public static final String MAIN_STAGE_MAXIMIZED = "main.stage.maximized";
		public static final String SEARCH_SCENE_DIVIDER_POSITION = "searchscene.divider.position";
		public static final String IPCC_GUIDELINES_VERSION = "ipcc.guidelines.version";
	}
	private static final String FILE_NAME = "settings.sqlite";
	
	/**
	 * Each step returns early when there is no connection. If the file or connection fails, the
	 * map stays empty, getters return their defaults and writes are dropped.
	 */
	private SettingsManager(){
		connect();
		upgrade();
		loadSettings();
	}
	
	private Connection mConnection;
	private File mDbFile;
	/**
	 * ConcurrentHashMap rejects null keys and values. Calling a put or get with a null key, or
	 * putString with a null value, throws NullPointerException.
	 */
	private Map<String, String> mSettingsMap = new ConcurrentHashMap<>();
	/**
	 * A single worker thread runs the writes in submission order, so the last put for a key is
	 * also the last write to reach the database.
	 */
	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	
	/* init and termination methods */
	
	private void initDatabaseFile() {
		
		File f;
		try {
			// Any failure here leaves mDbFile null, which connect() treats as "no database".
			f = new File(Utils.getLocalDirPath() + File.separator + FILE_NAME);
		}
		catch (Exception e){
			ErrorMessage.show("Error initializing user settings database file", e);
			e.printStackTrace();
			return;
		}
		
		// Only on first run is the bundled template copied out. An existing settings file is never
		// overwritten.
		if (!f.exists()){
			try {
				Utils.saveFileFromResource(f, "/db/settings.sqlite");
			} catch (Exception e) {
				ErrorMessage.show("Error creating user settings database file", e);
				e.printStackTrace();
				return;
			}
		}
		
		mDbFile = f;
		
		if (Config.DEBUG) Utils.log("SettingsManager: settings database file: " + mDbFile.getAbsolutePath());
	}
	
	private void connect() {
		
		if (isConnected()) return;
		
		if (mDbFile == null) initDatabaseFile();
		
		// Still null means initDatabaseFile failed and has already shown its error.
		if (mDbFile == null) return;
		
		try {
			mConnection = DriverManager.getConnection("jdbc:sqlite:" + mDbFile.getAbsolutePath());
		} catch (SQLException e) {
			ErrorMessage.show("Error connecting to user settings database", e);
			e.printStackTrace();
		}
	}
	
	private boolean isConnected() {
		boolean ret = false;
		try {
			// isValid waits at most 5 seconds. This check runs before every write and before each
			// init step.
			if (mConnection != null && !mConnection.isClosed() && mConnection.isValid(5)) ret = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	private void disconnect() {
		try {
			if (mConnection != null && !mConnection.isClosed()) mConnection.close();
			mConnection = null;
			// Clearing mDbFile makes a later connect() resolve and, if needed, recreate the file
			// again.
			mDbFile = null;
		} catch (SQLException e) {
			/* ignore */
		}
	}
	
	/* Upgrade methods */

	/**
	 * Return the current version of the local settings database. This value should
	 * be stored in the database as the SQLite user version.
	 * 
	 * @return
	 * @throws SQLException
	 */
	private int getVersion() throws SQLException {
		Statement s = mConnection.createStatement();
		ResultSet rs = s.executeQuery("PRAGMA user_version");
		int version = 0;
		if (rs.next()){
			version = rs.getInt(1);
		}
		s.close();
		return version;
	}
	
	/**
	 * NOT UPGRADING FOR NOW, JUST CHECK THE VERSION
	 */
	private void upgrade(){
		if (!isConnected()) return;
		
		try {
			// The version is only read and logged. No schema change is made here.
			int version = getVersion();
			if (Config.DEBUG) Utils.log("SettingsManager: settings database version: " + version);
			
	  	} catch (SQLException e) {
	  		ErrorMessage.show("Error checking version of user settings database", e);
			e.printStackTrace();
		}
	}
	
	/* End of init and termination methods */
	
	@Override
	public void shutdown() {
		// Stops new writes, then waits up to 5 seconds for queued writes before the connection
		// closes. Writes still queued after that find no connection and are skipped. Since
		// mExecutor becomes null, the put methods must not be called on this instance afterwards.
		mExecutor.shutdown();
		try {
			mExecutor.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mExecutor = null;
		disconnect();
		mSettingsMap.clear();
		sSettingsManager = null;
	}
	
	/**
	 * Loads the settings from the local database into a map in memory.
	 */
	private void loadSettings(){
		if (!isConnected()) return;
		// Cleared first so keys no longer in the table do not survive a reload.
		mSettingsMap.clear();
		try (Statement s = mConnection.createStatement()) {
			ResultSet rs = s.executeQuery("SELECT key, value FROM settings");
			while(rs.next()){
				// If a key appears in more than one row, the last row read wins.
				mSettingsMap.put(rs.getString(1), rs.getString(2));
			}
		} catch (SQLException e) {
			ErrorMessage.show("Error reading from user settings database", e);
		}
	}
	
	/**
	 * Saves a setting into the SQLite database, using a single-thread executor service
	 * so the writes run one after another in another thread.
	 * 
	 * @param key The key to save
	 * @param value The value to save
	 */
	private void saveSettingAsync(final String key, final String value){
		// Callers update the map before submitting, so reads see the new value at once. If this
		// write fails, the map and the file differ until the next load.
		mExecutor.submit(() -> {
			
			if (!isConnected()) return;
			
			try (PreparedStatement statement = mConnection.prepareStatement("INSERT OR REPLACE INTO settings (key, value) VALUES (?,?)")) {
				statement.setString(1, key);
				statement.setString(2, value);
				statement.executeUpdate();
			} catch (SQLException e) {
				ErrorMessage.show("Error writing to user settings database", e);
				e.printStackTrace();
			}
			
		});
	}
	
	/**
	 * Returns the string associated with the key, or the default string if key is not found
	 * 
	 * @param key The key to get
	 * @param defaultValue the default string to return if key is not found
	 * @return
	 */
	public String getString(String key, String defaultValue){
		return mSettingsMap.containsKey(key) ? mSettingsMap.get(key) : defaultValue;
	}
	
	/**
	 * Returns the string associated with the key, or null if key is not found
	 * 
	 * @param key The key to get
	 * @return
	 */
	public String getString(String key){
		return getString(key, null);
	}
	
	/**
	 * Associates the key with the specified string value
	 * 
	 * @param key
	 * @param value
	 */
	public void putString(String key, String value){
		mSettingsMap.put(key, value);
		saveSettingAsync(key, value);
	}
	
	/**
	 * Returns the int value associated with the key, or the default value if the key is not found
	 * or the value is not an int
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public int getInt(String key, int defaultValue){
		int value = defaultValue;
		if (mSettingsMap.containsKey(key)){
			try {
				// A stored value that is not a decimal int falls back to the default. For example,
				// "12" gives 12, while "3.5" or "abc" gives defaultValue.
				value = Integer.parseInt(mSettingsMap.get(key));
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		return value;
	}
	
	/**
	 * Associates the key with the int value
	 * 
	 * @param key
	 * @param value
	 */
	public void putInt(String key, int value){
		String stringValue = String.valueOf(value);
		mSettingsMap.put(key, stringValue);
		saveSettingAsync(key, stringValue);
	}
	
	/**
	 * Returns the boolean value associated with the key, or false if the key is not found
	 * or the value is not true
	 * 
	 * @param key
	 * @return
	 */
	public boolean getBoolean(String key){
		// Only "true" in any letter case yields true. "1", "yes" or a missing key yield false.
		return mSettingsMap.containsKey(key) && Boolean.parseBoolean(mSettingsMap.get(key)) ? true : false;
	}
	
	/**
	 * Associates the key with the boolean value
	 * 
	 * @param key
	 * @param value
	 */
	public void putBoolean(String key, boolean value){
		String stringValue = String.valueOf(value);
		mSettingsMap.put(key, stringValue);
		saveSettingAsync(key, stringValue);
	}
	
	/**
	 * Returns the float value associated with the key, or the default value if the key is not found
	 * or the value is not a float
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public float getFloat(String key, float defaultValue){
		float value = defaultValue;
		if (mSettingsMap.containsKey(key)){
			try {
				// Also accepts forms such as "NaN", "Infinity" and "1.5f". Anything else
				// unparsable returns defaultValue.
				value = Float.parseFloat(mSettingsMap.get(key));
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		return value;
	}
	
	/**
	 * Associates the key with the float value
	 * 
	 * @param key
	 * @param value
	 */
	public void putFloat(String key, float value){
		// String.valueOf gives the shortest text that parses back to the same float, e.g. 0.35f
		// becomes "0.35".
		String stringValue = String.valueOf(value);
		mSettingsMap.put(key, stringValue);
		saveSettingAsync(key, stringValue);
	}
	
	/**
	 * Returns the double value associated with the key, or the default value if the key is not found
	 * or the value is not a double
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public double getDouble(String key, double defaultValue){
		double value = defaultValue;
		if (mSettingsMap.containsKey(key)){
			try {
				value = Double.parseDouble(mSettingsMap.get(key));
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		return value;
	}
	
	/**
	 * Associates the key with the double value
	 * 
	 * @param key
	 * @param value
	 */
	public void putDouble(String key, double value){
		String stringValue = String.valueOf(value);
		mSettingsMap.put(key, stringValue);
		saveSettingAsync(key, stringValue);
	}
	
}
