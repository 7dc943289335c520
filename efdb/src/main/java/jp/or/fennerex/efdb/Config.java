/*
 * Holds application-wide constants: the resource root, server and help URLs, version and database
 * compatibility codes, the release type and the launch arguments.
 */
package jp.or.fennerex.efdb;

import java.util.List;

public class Config {
	
	public static final class Paths {
		public static final String ROOT = "/jp/or/fennerex/efdb/";
	}
	
	public static final class Urls {
		
		/**
		 * RTYPE is read once, when Urls is first touched; changing RTYPE afterwards leaves these
		 * URLs unchanged. The environment variable EFDB_SERVER_URL, when set, replaces the server.
		 */
		public static final String SERVER_URL = System.getenv().getOrDefault("EFDB_SERVER_URL",
				RTYPE == ReleaseType.PROD ? "https://www.emission-db.example/EFDB" : "http://10.1.8.18:82/EFDB");
		
		/**
		 * Built from SERVER_URL, so the EFDB_SERVER_URL override applies here too.
		 */
		public static final String WEB_SERVICE_URL = SERVER_URL+"/web_service.php";
		
		public static final String EFDB_URL = SERVER_URL+"/main.php";
		
		public static final String GUIDELINES_URL = "https://www.emission-db.example/public/2006gl/index.html";
		
		public static final String SPIRIT_URL = "http://www.vendor-site.example/en/index.php";
		
	}
	
	public static enum ReleaseType {
		DEV,
		PROD
	}
	
	public static final int VERSION_CODE = 2;
	public static final String VERSION_NAME = "2020";
	public static final String VERSION_NAME_REVISION = "11";
	public static final String APP_TITLE = "EFDB "+VERSION_NAME;
	public static final int DB_VERSION_CODE_BUILTIN = 4;
	public static final int DB_APP_COMPAT_CODE = 2;
	
	public static final boolean CPOOLS_ENABLED = false;
	
	public static final String USER_GUIDE_FILE_NAME = "UserGuide.pdf";
	
	/**
	 * Mutable, but DEBUG and the Urls constants each read it only once, when their class
	 * initializes, so a later assignment changes neither.
	 */
	public static ReleaseType RTYPE = ReleaseType.PROD;
	/**
	 * Evaluated when Config initializes, so it reflects RTYPE's initial value of PROD and is
	 * false.
	 */
	public static final boolean DEBUG = RTYPE == ReleaseType.DEV;
	
	/**
	 * Filled by Main.start from the raw launch parameters; null until then.
	 */
	public static List<String> ARGS;

}
