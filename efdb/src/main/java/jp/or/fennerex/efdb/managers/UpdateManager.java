package jp.or.fennerex.efdb.managers;

import java.util.ResourceBundle;

import javafx.stage.Window;

import jp.or.fennerex.efdb.Config;
import jp.or.fennerex.efdb.Shutdownables;
import jp.or.fennerex.efdb.Utils;
import jp.or.fennerex.efdb.services.DownloadService;
import jp.or.fennerex.efdb.webserviceclient.WebServiceClient;
import jp.or.fennerex.efdb.webserviceclient.requests.CheckOfflineDbVersionRequest;

/**
 * Class for managing the updating the offline database
 * 
 */
public class UpdateManager implements Shutdownables.Shutdownable {
	
	/*
	 * Singleton instance
	 */
	private static volatile UpdateManager sInstance;
	/**
	 * Unlike SettingsManager, shutdown() leaves sInstance set, so later calls return the same
	 * instance.
	 */
	public static synchronized UpdateManager getInstance() {
		if (sInstance == null){
			sInstance = new UpdateManager();
			Shutdownables.add(sInstance);
		}
		return sInstance;
	}
	private UpdateManager() { }
	
	/*
	 * Service responsible for checking the version of the offline database
	 */
	private WebServiceClient mCheckOfflineDbClient;
	
	/*
	 * Service responsible for downloading the offline database
	 */
	private DownloadService mOfflineDbDownloadService;
	
	/**
	 * Checks the server and calls the appropriate method
	 * on the listener
	 * 
	 * @param listener the listener to handle the result
	 */
	public void checkOfflineDbAvailable(final OfflineDbCheckListener listener){
		
		// Each call replaces the stored client. Shutdown can cancel only the most recent check.
		mCheckOfflineDbClient = new WebServiceClient(new CheckOfflineDbVersionRequest(), new WebServiceClient.WebServiceTaskListener<CheckOfflineDbVersionRequest.OfflineDbVersionResult>() {

			@Override
			public void onWebServiceTaskCompleted(CheckOfflineDbVersionRequest.OfflineDbVersionResult result) {
				
				ResourceBundle locMan = LocalizationManager.getInstance().getBundle(LocalizationManager.Bundles.SCENE_ROOT);
				
				// NO_RECORD and NO_FILE report unavailability with a localized message. Any other
				// status goes on to the version comparison.
				if (result.getVersionStatus() == CheckOfflineDbVersionRequest.VersionStatus.NO_RECORD){
					listener.onOfflineDbUnavailable(locMan.getString("db.update.no.record"));
				}
				else if (result.getVersionStatus() == CheckOfflineDbVersionRequest.VersionStatus.NO_FILE) {
					listener.onOfflineDbUnavailable(locMan.getString("db.update.no.file"));
				}
				else {
					// Strictly greater: with 4 stored, server code 5 is offered and code 4 is not.
					// The "up to date" case passes a null message, unlike the two failures above.
					if (result.getVersionCode() > getOfflineDbLastDownloadVersion()){
						listener.onOfflineDbAvailable(result.getVersionCode(), result.getVersionName(), result.getFileName());
					}
					else {
						listener.onOfflineDbUnavailable(null);
					}
				}
				
			}

			@Override
			public void onWebServiceTaskError(CheckOfflineDbVersionRequest.OfflineDbVersionResult result) {
				if (Config.DEBUG) Utils.log("UpdateManager: onWebServiceTaskError: " + result.getMessage());
				listener.onOfflineDbCheckError(result.getMessage());
			}

		});
		
		mCheckOfflineDbClient.start();
	}
	
	/**
	 * Returns the last downloaded version of our offline database.
	 * 
	 * @return
	 */
	public int getOfflineDbLastDownloadVersion() {
		// The built-in database's code is returned when nothing is stored or the value is not an
		// int, so on a fresh install only server codes above it are offered.
		return SettingsManager.getInstance().getInt(SettingsManager.Keys.DATABASE_DOWNLOAD_VERSION, Config.DB_VERSION_CODE_BUILTIN);
	}
	
	/**
	 * Save the version of our offline database to application settings
	 * 
	 * @param version
	 */
	public void setOfflineDbLastDownloadVersion(int version) {
		// Visible to getOfflineDbLastDownloadVersion immediately. The database write happens on
		// the settings worker thread.
		SettingsManager.getInstance().putInt(SettingsManager.Keys.DATABASE_DOWNLOAD_VERSION, version);
	}
	
	/**
	 * Downloads the offline database file from the server
	 * 
	 * @param version version of the file being downloaded
	 * @param fileName file name of the file being downloaded
	 * @param listener listener for the download process
	 * @param owner
	 */
	public void downloadOfflineDatabase(final int version, String fileName, final DownloadService.DownloadListener listener, Window owner) {
		
		// fileName is appended unencoded, exactly as the version check returned it.
		String url = Config.Urls.SERVER_URL + "/offline/" + fileName;
		
		mOfflineDbDownloadService = new DownloadService(url, fileName, new DownloadService.DownloadListener() {
			
			@Override
			public void onDownloadProgressUpdated(double progress) {
				listener.onDownloadProgressUpdated(progress);
			}
			
			@Override
			public void onDownloadError(Throwable t) {
				listener.onDownloadError(t);
			}
			
			// The version is stored only here, not on error or cancel, so an interrupted download
			// is offered again on the next check.
			@Override
			public void onDownloadCompleted(String path) {
				// set new offline database version
				setOfflineDbLastDownloadVersion(version);
				listener.onDownloadCompleted(path);
			}
			
			@Override
			public void onDownloadCancelled() {
				listener.onDownloadCancelled();
			}
			
		}, true, LocalizationManager.getInstance().getString("download.service.downloading_db"), owner);
		
		mOfflineDbDownloadService.start();
		
	}
	
	@Override
	public void shutdown() {
		// Cancels whatever is still running. Nulling lets a later call start fresh clients.
		if (mCheckOfflineDbClient != null){
			mCheckOfflineDbClient.cancel();
			mCheckOfflineDbClient = null;
		}
		if (mOfflineDbDownloadService != null){
			mOfflineDbDownloadService.cancel();
			mOfflineDbDownloadService = null;
		}
	}
	
	/**
	 * Listener for this class
	 * 
	 */
	public interface OfflineDbCheckListener {
		
		/**
		 * Called when an available offline database updated is found
		 * 
		 * @param version
		 * @param versionName
		 * @param filename
		 */
		public void onOfflineDbAvailable(int version, String versionName, String filename);
		
		/**
		 * Called when no available offline database update is found
		 */
		public void onOfflineDbUnavailable(String msg);
		
		/**
		 * Called when the check fails
		 * 
		 * @param message
		 */
		public void onOfflineDbCheckError(String message);
	}
}
