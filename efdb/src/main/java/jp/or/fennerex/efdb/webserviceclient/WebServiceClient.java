/*
 * Sends one web service request as an HTTP POST on a JavaFX background Service and routes the
 * parsed reply to a typed listener. The task writes the request's query to the fixed service URL
 * and requires response code 200. It parses the reply body as JSON and passes it to the request's
 * result object through setData. On success the result's status decides which listener method
 * runs. On failure the exception message is stored in the result as an error before
 * onWebServiceTaskError is called.
 */
package jp.or.fennerex.efdb.webserviceclient;

import java.net.HttpURLConnection;
import java.net.URL;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import jp.or.fennerex.efdb.Config;
import jp.or.fennerex.efdb.Utils;

import org.json.JSONObject;

public class WebServiceClient {
	// ===========================================================
	// Inner classes
	// ===========================================================
	
	public static interface WebServiceTaskListener<R extends AWebServiceResult> {
		public void onWebServiceTaskCompleted(R result);
		public default void onWebServiceTaskError(R result) {}
		public default void onWebServiceTaskCancelled() {}
	}
	
	private class WebServiceClientService extends Service<Void> {
		@Override
		protected Task<Void> createTask() {
			return new WebServiceClientTask();
		}
	}
	
	private class WebServiceClientTask extends Task<Void> {
		
		@Override
		protected Void call() throws Exception {
			HttpURLConnection con = null;
			
			try {
				URL url = new URL(Config.Urls.WEB_SERVICE_URL);
				con = (HttpURLConnection) url.openConnection();
				// Both timeouts are in milliseconds: 10 s to connect and 30 s for each read.
				con.setConnectTimeout(CONNECTION_TIMEOUT);
				con.setReadTimeout(SOCKET_TIMEOUT);
				con.setRequestMethod("POST");
				con.setDoInput(true);
				con.setDoOutput(true);
				Utils.stringToStream(mRequest.getQuery(), con.getOutputStream());
				
				// Any code other than 200 fails the task; the failure handler then copies this
				// message into the result.
				if (con.getResponseCode() != 200) {
					throw new Exception("Error retrieving data from web service: " + con.getResponseMessage());
				}
				
				mRequest.getResult().setData(new JSONObject(Utils.streamToString(con.getInputStream())));
				
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
			
			return null;
		}
	}

	// ===========================================================
	// Constants
	// ===========================================================
	
	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int SOCKET_TIMEOUT = 30000;

	// ===========================================================
	// Fields
	// ===========================================================
	
	private final AWebServiceRequest mRequest;
	private final WebServiceClientService mService;

	// ===========================================================
	// Constructors / factory constructors
	// ===========================================================
	
	public <R extends AWebServiceResult> WebServiceClient(AWebServiceRequest request, WebServiceTaskListener<R> listener) {
		this.mRequest = request;
		this.mService = new WebServiceClientService();
		
		// A run that succeeded but left the result PENDING, neither OK nor ERROR, is reported to
		// the listener as a cancellation.
		mService.setOnSucceeded((e) -> {
			if (mRequest.getResult().isStatusOk()) {
				// The cast to R is unchecked: the listener's type parameter must match the object
				// the request's getResult() returns.
				listener.onWebServiceTaskCompleted((R) mRequest.getResult());
			} else if (mRequest.getResult().isStatusError()) {
				listener.onWebServiceTaskError((R) mRequest.getResult());
			} else {
				listener.onWebServiceTaskCancelled();
			}
		});
		mService.setOnFailed((e) -> {
			String msg = "Unknown error occurred";
			if (e.getSource().getException() != null) {
				msg = e.getSource().getException().getMessage();
			}
			mRequest.getResult().setError(msg);
			listener.onWebServiceTaskError((R) mRequest.getResult());
		});
		mService.setOnCancelled((e) -> listener.onWebServiceTaskCancelled());
	}
		
	// ===========================================================
	// Methods
	// ===========================================================
	
	public void start() {
		// Ignored while a request is running; otherwise restart() lets the same client send its
		// request again.
		if (!mService.isRunning()) {
			mService.restart();
		}
	}
	
	public void cancel() {
		if (mService.isRunning()) {
			mService.cancel();
		}
	}

}
