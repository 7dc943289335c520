package jp.or.fennerex.efdb.webserviceclient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Base for web service requests. Each request names its action and holds the result that the
 * reply is parsed into.
 */
public abstract class AWebServiceRequest {

	// ===========================================================
	// Methods
	// ===========================================================
	
	protected abstract String getAction();
	
	protected abstract AWebServiceResult getResult();
	
	/**
	 * The form-encoded body that WebServiceClient posts.
	 */
	public String getQuery() {
		return "action=" + URLEncoder.encode(getAction(), StandardCharsets.UTF_8);
	}

}
