package jp.or.fennerex.efdb.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

import com.sun.net.httpserver.HttpServer;

import jp.or.fennerex.efdb.Utils;

/**
 * Downloads into ~/.EFDB from a server on 127.0.0.1:18082 that sends mFirst, then mRest once
 * mRelease is counted down.
 */
class DownloadServiceTest {

	private HttpServer mServer;
	private volatile String mFirst;
	private volatile String mRest = "";
	private final CountDownLatch mRelease = new CountDownLatch(1);

	@BeforeEach
	void startServer() throws Exception {
		FxToolkit.registerPrimaryStage();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 18082), 0);
		mServer.createContext("/EFDB/offline/", (ex) -> {
			ex.sendResponseHeaders(200, mFirst.length() + mRest.length());
			ex.getResponseBody().write(mFirst.getBytes(StandardCharsets.UTF_8));
			ex.getResponseBody().flush();
			try {
				mRelease.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {}
			ex.getResponseBody().write(mRest.getBytes(StandardCharsets.UTF_8));
			ex.close();
		});
		mServer.start();
	}

	@AfterEach
	void stopServer() {
		mRelease.countDown();
		mServer.stop(0);
	}

	private DownloadService start(String fileName, CompletableFuture<String> outcome) throws Exception {
		DownloadService service = new DownloadService("http://127.0.0.1:18082/EFDB/offline/" + fileName, fileName,
				new DownloadService.DownloadListener() {
			@Override
			public void onDownloadError(Throwable throwable) {
				outcome.complete("error " + throwable.getMessage());
			}
			@Override
			public void onDownloadCompleted(String filePath) {
				outcome.complete(filePath);
			}
		});
		CompletableFuture<Void> started = new CompletableFuture<>();
		Platform.runLater(() -> {
			service.start();
			started.complete(null);
		});
		started.get(5, TimeUnit.SECONDS);
		return service;
	}

	private String download(String fileName, String body) throws Exception {
		mFirst = body;
		mRelease.countDown();
		CompletableFuture<String> outcome = new CompletableFuture<>();
		start(fileName, outcome);
		return outcome.get(20, TimeUnit.SECONDS);
	}

	private static File local(String name) throws Exception {
		return new File(Utils.getLocalDirPath(), name);
	}

	private static String read(File file) throws Exception {
		return file.exists() ? Files.readString(file.toPath()) : null;
	}

	private static void waitUntil(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void downloadReplacesTheFileAndKeepsThePreviousOneAsOld() throws Exception {
		Files.writeString(local("dl.sqlite").toPath(), "previous");
		Files.writeString(local("dl.sqlite.old").toPath(), "older");
		assertEquals(local("dl.sqlite").getAbsolutePath(), download("dl.sqlite", "downloaded"));
		assertEquals("downloaded", read(local("dl.sqlite")));
		assertEquals("previous", read(local("dl.sqlite.old")));
		assertFalse(local("dl.sqlite.part").exists());
	}

	@Test
	void bytesGoToThePartFileWhichACancelDrops() throws Exception {
		File file = local("cut.sqlite");
		File part = local("cut.sqlite.part");
		Files.writeString(file.toPath(), "previous");
		Files.deleteIfExists(local("cut.sqlite.old").toPath());
		mFirst = "first";
		mRest = "second";
		DownloadService service = start("cut.sqlite", new CompletableFuture<>());
		waitUntil(() -> {
			try {
				return "first".equals(read(part));
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals("previous", read(file));
		CompletableFuture<Void> cancelled = new CompletableFuture<>();
		Platform.runLater(() -> {
			service.cancel();
			cancelled.complete(null);
		});
		cancelled.get(5, TimeUnit.SECONDS);
		mRelease.countDown();
		waitUntil(() -> !part.exists());
		assertEquals("previous", read(file));
		assertFalse(local("cut.sqlite.old").exists());
	}

	@Test
	void aDownloadThatCannotTakeThePlaceOfTheFileIsAnError() throws Exception {
		// folders stand where the file and its backup go, so neither can be replaced
		Files.createDirectories(local("taken.sqlite/inside").toPath());
		Files.createDirectories(local("taken.sqlite.old/inside").toPath());
		assertEquals("error Cannot move the download to " + local("taken.sqlite"), download("taken.sqlite", "data"));
	}

	@Test
	void refusesAFileNameThatLeavesTheLocalFolder() throws Exception {
		File outside = new File(System.getProperty("user.home"), "escaped.sqlite");
		Files.deleteIfExists(outside.toPath());
		assertEquals("error Invalid file name: ../escaped.sqlite", download("../escaped.sqlite", "data"));
		assertFalse(outside.exists());
	}

}
