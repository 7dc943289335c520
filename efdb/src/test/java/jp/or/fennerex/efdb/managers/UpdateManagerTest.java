/*
 * Exercises UpdateManager's offline database check against a local HttpServer. Its one handler
 * answers with the status code and body that the test last stored. check stores them, starts the
 * check on the FX thread via Platform.runLater, and turns the listener callback that fires first
 * into a string, waiting at most 20 seconds. Expected messages for missing records or files come
 * from the lang.RootScene bundle.
 */
package jp.or.fennerex.efdb.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

import com.sun.net.httpserver.HttpServer;

/**
 * The version check against a web service on 127.0.0.1:18082 (EFDB_SERVER_URL of the test run)
 * that answers with the reply each case sets.
 */
class UpdateManagerTest {

	private HttpServer mServer;
	/**
	 * volatile because the test thread writes these fields and the server's handler thread reads
	 * them.
	 */
	private volatile int mCode;
	private volatile String mReply;

	@BeforeEach
	void startServer() throws Exception {
		FxToolkit.registerPrimaryStage();
		// The port is fixed because the code under test is configured to call it; backlog 0 means
		// the system default.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 18082), 0);
		mServer.createContext("/EFDB/web_service.php", (ex) -> {
			byte[] body = mReply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(mCode, body.length);
			ex.getResponseBody().write(body);
			// Closing the exchange completes the response so the client stops reading.
			ex.close();
		});
		mServer.start();
	}

	@AfterEach
	void stopServer() {
		mServer.stop(0);
	}

	/** Runs the check on a reply and tells what the listener got. */
	private String check(int code, String reply) throws Exception {
		mCode = code;
		mReply = reply;
		CompletableFuture<String> answer = new CompletableFuture<>();
		// Every callback completes the same future, and complete keeps only the first value, so a
		// second callback cannot change the answer.
		Platform.runLater(() -> UpdateManager.getInstance().checkOfflineDbAvailable(new UpdateManager.OfflineDbCheckListener() {
			@Override
			public void onOfflineDbAvailable(int version, String versionName, String filename) {
				answer.complete("available " + version + " " + versionName + " " + filename);
			}
			@Override
			public void onOfflineDbUnavailable(String msg) {
				answer.complete("unavailable " + msg);
			}
			@Override
			public void onOfflineDbCheckError(String message) {
				answer.complete("error " + message);
			}
		}));
		return answer.get(20, TimeUnit.SECONDS);
	}

	private static String version(String status, int code) {
		// A successful reply whose version.status and version.code vary by case, with name and
		// file fixed.
		return "{\"status\":\"OK\",\"version.status\":\"" + status + "\",\"version.code\":" + code
				+ ",\"version.name\":\"2021\",\"version.filename\":\"efdb_2021.sqlite\"}";
	}

	@Test
	void offersOnlyAVersionNewerThanTheLastDownload() throws Exception {
		// With the last download at 4, version 5 is offered and version 4 is not.
		UpdateManager.getInstance().setOfflineDbLastDownloadVersion(4);
		assertEquals("available 5 2021 efdb_2021.sqlite", check(200, version("OK", 5)));
		assertEquals("unavailable null", check(200, version("OK", 4)));
	}

	@Test
	void missingRecordAndMissingFileHaveTheirOwnMessages() throws Exception {
		var bundle = LocalizationManager.getInstance().getBundle("lang.RootScene");
		assertEquals("unavailable " + bundle.getString("db.update.no.record"),
				check(200, "{\"status\":\"OK\",\"version.status\":\"NO_RECORD\"}"));
		assertEquals("unavailable " + bundle.getString("db.update.no.file"), check(200, version("NO_FILE", 9)));
	}

	@Test
	void errorRepliesAndFailedConnectionsAreCheckErrors() throws Exception {
		assertEquals("error Unknown action", check(200, "{\"status\":\"ERROR\",\"message\":\"Unknown action\"}"));
		assertTrue(check(200, "<html>Not JSON</html>").startsWith("error "));
		// A reply without status is a parse error, and a 500 is a retrieval error even when its
		// body is valid.
		assertTrue(check(200, "{\"version.status\":\"OK\"}").startsWith("error Error parsing data"));
		assertTrue(check(500, "{\"status\":\"OK\"}").startsWith("error Error retrieving data"));
		// With the server stopped, the next request cannot connect, and the error text is expected
		// to say 'refused'.
		mServer.stop(0);
		assertTrue(check(200, version("OK", 9)).contains("refused"));
	}

}
