/*
 * Runs Download, DownloadManager, DownloadStats and DownloadGroup against a local HTTP server that
 * serves a fixed 300000-byte payload. Three contexts shape the replies: /file honours a "bytes=N-"
 * Range with a 206 partial reply, /whole always sends the whole payload and can answer 503 once,
 * and /login sets a cookie and redirects to another host name of the same server. Most tests start
 * a download, wait for it with join, and compare its state and the written bytes with the payload.
 */
package net.selvovia.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import net.selvovia.manager.DownloadManager;
import net.selvovia.manager.model.DownloadEntity;
import net.selvovia.manager.model.DownloadGroup;
import net.selvovia.manager.model.DownloadInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final byte[] data = new byte[300000];
	private HttpServer server;
	private String url;
	private final AtomicBoolean busyOnce = new AtomicBoolean();
	/**
	 * Volatile because the server's handler thread writes the field and the test thread reads it
	 * after join.
	 */
	private volatile String cookieSent;

	@Before
	public void startServer() throws IOException {
		for (int i = 0; i < data.length; i++) {
			// Each byte follows a fixed formula of its position, so a chunk written at the wrong
			// offset changes the file contents.
			data[i] = (byte) (i * 31 + i / 251);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String range = ex.getRequestHeaders().getFirst("Range");
				// A header "bytes=100000-" yields from = 100000, which gives status 206,
				// Content-Range "bytes 100000-299999/300000" and a 200000-byte body. With no
				// header, from is 0 and the reply is a plain 200.
				int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
				if (range != null) {
					ex.getResponseHeaders().add("Content-Range",
							"bytes " + from + "-" + (data.length - 1) + "/" + data.length);
				}
				ex.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
				OutputStream out = ex.getResponseBody();
				out.write(data, from, data.length - from);
				out.close();
			}
		});
		// the whole file, whatever the Range; "busy" (503) once when busyOnce is set
		server.createContext("/whole", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				cookieSent = ex.getRequestHeaders().getFirst("Cookie");
				// getAndSet(false) makes only the first request busy; that 503 still carries the
				// full payload as its body.
				ex.sendResponseHeaders(busyOnce.getAndSet(false) ? 503 : 200, data.length);
				ex.getResponseBody().write(data);
				ex.close();
			}
		});
		// sets a cookie and sends the client on to the same server under another host name
		server.createContext("/login", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
				ex.getResponseHeaders().add("Location", "http://localhost:" + server.getAddress().getPort() + "/whole");
				// -1 tells HttpServer there is no response body.
				ex.sendResponseHeaders(302, -1);
				ex.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Reads the url field at call time, so tests that change url must do so first. join makes the
	 * state and the file final before the caller checks them.
	 */
	private Download downloadTo(File file) {
		Download dl = new Download();
		dl.setSourceURL(url);
		dl.setOutput(file);
		dl.start();
		dl.join();
		return dl;
	}

	@Test
	public void downloadsWholeFile() throws IOException {
		File file = new File(tmp.getRoot(), "whole.bin");
		Download dl = downloadTo(file);
		assertEquals(Download.COMPLETED, dl.getState());
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void managerStartsQueuedDownloadsAfterStopAllWithNothingRunning() throws Exception {
		DownloadManager dm = new DownloadManager();
		dm.setConfigFileName(new File(tmp.getRoot(), "downloads.xml").getPath());
		dm.setMaxActiveDownloads(1);
		// Calling stopAll with nothing running must not block the queue: the three downloads added
		// afterwards, limited to one active at a time, must still all run to completion.
		dm.stopAll();
		File[] files = { new File(tmp.getRoot(), "a.bin"), new File(tmp.getRoot(), "b.bin"), new File(tmp.getRoot(), "c.bin") };
		for (File f : files) dm.addDownload(url, f, f.getName());
		dm.startAll(false);
		DownloadEntity root = dm.getRootGroup();
		// Polls the root group's state every 50 ms and fails once 20 seconds pass without it
		// reaching STATE_COMPLETED.
		for (long end = System.currentTimeMillis() + 20000; root.getState() != DownloadEntity.STATE_COMPLETED;) {
			assertTrue("not all completed, state " + root.getState(), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		for (File f : files) assertArrayEquals(data, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void resumesPartialFileIntoIdenticalCopy() throws IOException {
		File file = new File(tmp.getRoot(), "part.bin");
		// The first 100000 bytes already on disk should make the download ask for only the rest,
		// which /file answers with 206.
		Files.write(file.toPath(), Arrays.copyOf(data, 100000));
		Download dl = downloadTo(file);
		assertEquals(Download.COMPLETED, dl.getState());
		assertEquals(206, dl.getHttpStatusCode());
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void resumesPartialFileWhenServerSendsWholeFile() throws IOException {
		File file = new File(tmp.getRoot(), "part.bin");
		Files.write(file.toPath(), Arrays.copyOf(data, 100000));
		// /whole ignores the Range and sends all 300000 bytes with status 200. The result must be
		// the payload once, not the 100000 bytes followed by the whole file.
		url = url.replace("/file", "/whole");
		Download dl = downloadTo(file);
		assertEquals(Download.COMPLETED, dl.getState());
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void downloadsToBareFileNameInWorkingFolder() throws IOException {
		// A name with no parent folder lands in the working folder, outside tmp, so finally
		// deletes the file; nanoTime keeps runs from colliding.
		File file = new File("bare-" + System.nanoTime() + ".bin");
		try {
			assertEquals(Download.COMPLETED, downloadTo(file).getState());
			assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		} finally {
			file.delete();
		}
	}

	@Test
	public void addressWithSpaceEndsInError() {
		// The unescaped space in the query must end the download with ERR_BAD_URL.
		url = url + "?name=a b";
		Download dl = downloadTo(new File(tmp.getRoot(), "space.bin"));
		assertEquals(Download.ERROR, dl.getState());
		assertEquals(Download.ERR_BAD_URL, dl.getErrorCode());
	}

	@Test
	public void streamOutputIsWholeAfterBusyReplyIsRetried() throws IOException {
		busyOnce.set(true);
		File file = new File(tmp.getRoot(), "stream.bin");
		// The stream constructor sends output to the FileOutputStream. If the 503 body were kept,
		// the file would hold 600000 bytes instead of the payload once.
		Download dl = new Download(url.replace("/file", "/whole"), new FileOutputStream(file));
		dl.start();
		dl.join();
		assertEquals(Download.COMPLETED, dl.getState());
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void cookiesGoOnlyToTheHostThatSetThem() {
		Download login = new Download();
		login.setSourceURL(url.replace("/file", "/login"));
		login.start();
		login.join();
		assertEquals(Download.COMPLETED, login.getState());
		assertEquals(null, cookieSent);
		Download again = new Download();
		again.setSourceURL(url.replace("/file", "/whole"));
		again.setCookies(login.getCookies());
		again.start();
		again.join();
		assertEquals("sid=abc", cookieSent);
	}

	@Test
	public void speedStaysFiniteWithPointsInTheSameMillisecond() {
		DownloadStats stats = new DownloadStats();
		stats.startSpeedMeter();
		stats.resetSpeedMeter();
		// Twenty points added back to back likely share a millisecond. The bound check fails if
		// the rate comes out as Long.MAX_VALUE.
		for (int i = 0; i < 20; i++) stats.addSpeedMeterPoint(1000);
		assertTrue(stats.getBytesPerSec() < Long.MAX_VALUE);
	}

	@Test
	public void indexesFollowReAddInsertIntoFlatGroupAndFlatAncestor() {
		DownloadGroup root = new DownloadGroup(), grp = new DownloadGroup();
		DownloadInfo x = new DownloadInfo(), a = new DownloadInfo(), b = new DownloadInfo();
		root.add(x);
		root.add(a);
		root.remove(x);
		root.add(x);
		// x was removed and then added again after a, so its index is 1, not the 0 it had at
		// first.
		assertEquals(1, x.indexOf());
		root.setFlatListMode(true);
		grp.add(b);
		root.insert(grp, 1);
		// With root flat, inserting grp at 1 gives a, grp, x. The expected 1 for b means flat
		// indexes count b in grp's place.
		assertEquals(1, b.indexOf());
		grp.setFlatListMode(true);
		grp.setFlatListMode(false);
		// Switching grp's flat mode on and off must leave b's index where it was.
		assertEquals(1, b.indexOf());
	}
}
