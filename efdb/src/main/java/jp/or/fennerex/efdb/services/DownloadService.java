/*
 * Downloads one URL into a named file in the app's local directory on a JavaFX background Service,
 * optionally showing a cancellable progress dialog. start() restarts the Service, whose createTask
 * builds a fresh DownloadTask and stores it in mTask so that cancel() can reach the running task.
 * The task streams bytes into a ".part" file and reports progress about every megabyte. When it
 * finishes, it moves any existing file to ".old" and then renames the part file into place.
 * Service callbacks, which JavaFX runs on the application thread, forward success (the final
 * path), failure, cancellation and progress to the DownloadListener given at construction.
 */
package jp.or.fennerex.efdb.services;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javafx.beans.value.ObservableValue;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import jp.or.fennerex.efdb.Config;
import jp.or.fennerex.efdb.Utils;

import org.controlsfx.dialog.ProgressDialog;

public class DownloadService {
	// ===========================================================
	// Inner classes
	// ===========================================================
	
	private class DownloadTask extends Task<String> {
		
		@Override
		protected String call() throws Exception {
			HttpURLConnection con = null;
			InputStream in = null;
			FileOutputStream out = null;
			File outFile = null;
			
			try {
				URL url = new URL(mUrl);
				con = (HttpURLConnection) url.openConnection();
				con.connect();
				
				// this will be useful so that you can show a typical 0-100% progress bar
				long fileLength = con.getContentLengthLong();
				
				// download the file
				in = new BufferedInputStream(con.getInputStream());
				
				// The final file is only written by the rename at the end, so a download that
				// stops early leaves the previous file as it was.
				outFile = new File(Utils.getLocalDirPath() + File.separator + mFileName);
				File outFileTemp = new File(Utils.getLocalDirPath() + File.separator + mFileName + ".part");
				
				// Rejects a file name that, once resolved, lands outside the local directory (for
				// example one containing ".."), before any file is opened.
				if (!isInsideLocalDir(outFile) || !isInsideLocalDir(outFileTemp)) {
					throw new IOException("Invalid file name: " + mFileName);
				}
				
				out = new FileOutputStream(outFileTemp);
				
				byte[] data = new byte[32768];  // 32 k
				long total = 0;
				long delta = 0l;
				int count;
				// The loop ends at end of stream or once cancel() has flagged the task; the flag
				// is only checked between reads, so a read that is blocked must return first.
				while ((count = in.read(data)) != -1 && !isCancelled() ) {
					out.write(data, 0, count);
					out.flush();
					total += count;
					delta += count;
					// Progress is pushed only after more than 1 MiB since the last report: with
					// full 32768-byte reads, 32 reads make exactly 1048576 and do not trigger it,
					// so the report comes after the 33rd.
					if (delta > 1024 * 1024) {  // 1MB
						delta = 0;
						updateProgress(total, fileLength);
						// A server that gives no length (-1) gets no percentage.
						if (mShowProgressDialog && fileLength > 0) {
							// Example: 5,000,000 of 10,000,000 bytes gives 0.5 * 100, which rounds
							// to "50%".
							updateMessage(Math.round((float) total / (float) fileLength * 100) + "%");
							// The pause runs only on these reporting steps: 200 ms when
							// Config.DEBUG is set, 50 ms otherwise.
							Thread.sleep(Config.DEBUG ? 200 : 50);
						}
					}
				}
				
				// A last report covers the bytes read after the final 1 MiB step, so the progress
				// ends at the true total.
				updateProgress(total, fileLength);
				if (mShowProgressDialog && fileLength > 0) {
					updateMessage(Math.round((float) total / (float) fileLength * 100) + "%");
				}
				
				// Closed here so the part file is complete on disk before it is renamed or
				// deleted; the finally block closes it again.
				out.close();
				
				// A cancelled download discards its part file and keeps any existing file.
				if (isCancelled()) {
					outFileTemp.delete();
				} else {
					// keep the previous file as a backup, then move the downloaded file in place
					if (outFile.exists()) {
						File oldFile = new File(outFile.getAbsolutePath() + ".old");
						if (oldFile.exists()) {
							oldFile.delete();
						}
						outFile.renameTo(oldFile);
					}
					// A failed move is an error, not a download of the old or missing file.
					if (!outFileTemp.renameTo(outFile)) {
						throw new IOException("Cannot move the download to " + outFile);
					}
				}
			
			} finally {
				if (con != null) {
					con.disconnect();
				}
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			}
			
			// After a cancellation this path is still returned, but the Service then reports
			// cancellation, not success.
			return outFile == null ? null : outFile.getAbsolutePath();
		}
		
		/**
		 * Compares canonical paths, which resolve ".." and symbolic links, against the local
		 * directory with a trailing separator, so a sibling directory whose name merely starts
		 * with the same characters does not count as inside.
		 */
		private boolean isInsideLocalDir(File file) throws Exception {
			String base = new File(Utils.getLocalDirPath() + File.separator).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}
	}
	
	public static interface DownloadListener {
		public default void onDownloadProgressUpdated(double progress) {}
		public void onDownloadError(Throwable throwable);
		public void onDownloadCompleted(String filePath);
		public default void onDownloadCancelled() {}
	}

	// ===========================================================
	// Fields
	// ===========================================================

	private final String mUrl;
	private final String mFileName;
	private final Service<String> mService;
	private boolean mShowProgressDialog;
	private String mProgressDialogHeader;
	private Window mProgressDialogOwner;
	/**
	 * Replaced by createTask on every restart, so it holds the latest task; null until start() is
	 * first called.
	 */
	private DownloadTask mTask;
	
	// ===========================================================
	// Constructors / factory constructors
	// ===========================================================
	
	public DownloadService(String url, String fileName, DownloadListener listener, boolean showProgressDialog, String progressDialogHeader, Window progressDialogOwner) {
		this.mUrl = url;
		this.mFileName = fileName;
		this.mShowProgressDialog = showProgressDialog;
		this.mProgressDialogHeader = progressDialogHeader;
		this.mProgressDialogOwner = progressDialogOwner;
		
		mService = new Service<String>() {
			@Override
			protected Task<String> createTask() {
				mTask = new DownloadTask();
				return mTask;
			}
		};
		
		// onScheduled fires for each new run, so a fresh dialog is built on every start().
		mService.setOnScheduled((e) -> prepareProgressDialog());
		mService.setOnSucceeded((e) -> listener.onDownloadCompleted(String.valueOf(e.getSource().getValue())));
		mService.setOnFailed((e) -> listener.onDownloadError(e.getSource().getException()));
		mService.setOnCancelled((e) -> listener.onDownloadCancelled());
		mService.progressProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> 
			listener.onDownloadProgressUpdated(newValue == null ? 0d : newValue.doubleValue())
		);
	}

	public DownloadService(String url, String fileName, DownloadListener listener) {
		this(url, fileName, listener, false, null, null);
	}
	
	// ===========================================================
	// Methods
	// ===========================================================
	
	private void prepareProgressDialog() {
		if (mShowProgressDialog) {
			// The dialog is bound to mService, so it follows that Service's progress and message
			// text.
			ProgressDialog pd = new ProgressDialog(mService);
			pd.setTitle(Config.APP_TITLE);
			pd.setHeaderText(mProgressDialogHeader);
			// Both closing the window and the added Cancel button route to cancel().
			pd.setOnCloseRequest((e) -> cancel());
			
			DialogPane dialogPane = pd.getDialogPane();
			dialogPane.getButtonTypes().add(ButtonType.CANCEL);
			Button cancelButton = (Button) dialogPane.lookupButton(ButtonType.CANCEL);
			
			cancelButton.setOnAction((e) -> cancel());
			
			if (mProgressDialogOwner != null) {
				pd.initOwner(mProgressDialogOwner);
			}
		}
	}
	
	public void start() {
		// A call while a download is running is ignored; otherwise restart() resets the Service so
		// it can run again after it succeeded, failed or was cancelled.
		if (!mService.isRunning()) {
			mService.restart();
		}
	}
	
	public void cancel() {
		// cancel(false) flags the task without interrupting its thread; nothing happens before the
		// first start() or once the task has ended.
		if (mTask != null) {
			if (mTask.isRunning()) {
				mTask.cancel(false);
			}
		}
	}
	
}
