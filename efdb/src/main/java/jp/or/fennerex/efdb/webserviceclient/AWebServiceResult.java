/*
 * Holds the status and message of a web service reply and passes the rest of the JSON to a
 * subclass. setData reads "status" and an optional "message". Any status other than "ERROR" marks
 * the result OK and then calls onSetData for the subclass's own fields. The package-private
 * methods let the client in this package fill and test the result, while subclasses elsewhere only
 * implement onSetData.
 */
package jp.or.fennerex.efdb.webserviceclient;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AWebServiceResult {
	// ===========================================================
	// Enums
	// ===========================================================
	
	@SuppressWarnings("unused")
	private static enum ResultStatus {
		PENDING, OK, ERROR;
	}

	// ===========================================================
	// Fields
	// ===========================================================

	private ResultStatus mStatus = ResultStatus.PENDING;

	private String mMessage;

	// ===========================================================
	// Constructors / factory constructors
	// ===========================================================
	
	protected AWebServiceResult() {}

	// ===========================================================
	// Methods
	// ===========================================================
	
	protected abstract void onSetData(JSONObject data) throws JSONException;
	
	final boolean isStatusPending() {
		if (this.mStatus == ResultStatus.PENDING) {
			return true;
		} else {
			return false;
		}
	}

	final boolean isStatusOk() {
		if (this.mStatus == ResultStatus.OK) {
			return true;
		} else {
			return false;
		}
	}

	final boolean isStatusError() {
		if (this.mStatus == ResultStatus.ERROR) {
			return true;
		} else {
			return false;
		}
	}

	public final String getMessage() {
		return mMessage;
	}

	protected final ResultStatus getStatus() {
		return mStatus;
	}

	final void setError(String message) {
		this.mStatus = ResultStatus.ERROR;
		this.mMessage = message;
	}

	/**
	 * A missing "status" key makes getString throw. That JSONException, or one thrown from
	 * onSetData, is rethrown as a plain Exception carrying the parser's message.
	 */
	final void setData(JSONObject data) throws Exception {
		if (data == null) {
			this.setError("No data received");
			return;
		}

		try {
			if (data.has("message"))
				this.mMessage = data.getString("message");
	
			if ("ERROR".equals(data.getString("status"))) {
				this.mStatus = ResultStatus.ERROR;
			} else {
				this.mStatus = ResultStatus.OK;
				this.onSetData(data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new Exception("Error parsing data: " + e.getMessage());
		}
	}

}
