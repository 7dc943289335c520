/*
 * Describes the request that asks the web service for the offline database version, and parses the
 * reply. getAction names the call. The request creates one OfflineDbVersionResult at construction,
 * and getResult returns it, so each reply to this request fills that same object. The result reads
 * a required "version.status", mapped onto VersionStatus, and an optional code, name and file
 * name.
 */
package jp.or.fennerex.efdb.webserviceclient.requests;

import jp.or.fennerex.efdb.webserviceclient.AWebServiceRequest;
import jp.or.fennerex.efdb.webserviceclient.AWebServiceResult;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckOfflineDbVersionRequest extends AWebServiceRequest {
	// ===========================================================
	// Enums
	// ===========================================================

	public static enum VersionStatus {
		OK, NO_RECORD, NO_FILE;
	}
	
	// ===========================================================
	// Inner classes
	// ===========================================================
	
	public class OfflineDbVersionResult extends AWebServiceResult {

		private VersionStatus mVersionStatus;
		private int mVersionCode;
		private String mVersionName;
		private String mFileName;
		
		/**
		 * The constructor is private, so only the enclosing request can create the result.
		 */
		private OfflineDbVersionResult() {
			super();
		}
		
		public VersionStatus getVersionStatus() {
			return mVersionStatus;
		}
		
		public int getVersionCode() {
			return mVersionCode;
		}

		public String getVersionName() {
			return mVersionName;
		}

		public String getFileName() {
			return mFileName;
		}

		@Override
		protected void onSetData(JSONObject data) throws JSONException {
			// valueOf needs the exact constant name, so any other status text throws
			// IllegalArgumentException, which the JSONException handler in setData does not catch.
			this.mVersionStatus = VersionStatus.valueOf(data.getString("version.status"));
			
			// Keys such as "version.code" are single literal keys, not nested paths; a missing key
			// keeps its default, 0 for the code and null for the name and file name.
			if (data.has("version.code")) {
				this.mVersionCode = data.getInt("version.code");
			}
			
			if (data.has("version.name")) {
				this.mVersionName = data.getString("version.name");
			}
			
			if (data.has("version.filename")) {
				this.mFileName = data.getString("version.filename");
			}
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("CheckDbUpdateResult [versionStatus=");
			builder.append(mVersionStatus);
			builder.append(", versionCode=");
			builder.append(mVersionCode);
			builder.append(", versionName=");
			builder.append(mVersionName);
			builder.append(", fileName=");
			builder.append(mFileName);
			builder.append(", status=");
			builder.append(getStatus());
			builder.append(", message=");
			builder.append(getMessage());
			builder.append("]");
			return builder.toString();
		}
		
	}

	// ===========================================================
	// Fields
	// ===========================================================
	
	private final OfflineDbVersionResult mResult;
	
	// ===========================================================
	// Constructors / factory constructors
	// ===========================================================
	
	public CheckOfflineDbVersionRequest() {
		super();
		
		// this.new ties the inner result to this request instance.
		mResult = this.new OfflineDbVersionResult();
	}

	// ===========================================================
	// Inherited methods
	// ===========================================================
	
	@Override
	protected String getAction() {
		return "checkOfflineDbVersion";
	}

	@Override
	protected AWebServiceResult getResult() {
		return this.mResult;
	}
	

}
