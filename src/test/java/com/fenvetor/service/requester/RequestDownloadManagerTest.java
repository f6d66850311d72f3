/*
 * Checks that loading a saved download list reaches requests nested inside a group. A local HTTP
 * server serves as the download hub, the hub URL template is pointed at it, and the test waits up
 * to five seconds for the request that the movie with id 5 should trigger.
 */
package com.fenvetor.service.requester;

import static org.junit.Assert.assertTrue;

import com.fenvetor.config.RemoteConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RequestDownloadManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aSavedRequestInsideAGroupIsPingedAfterLoading() throws Exception {
		final CountDownLatch pinged = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, which is read back through getAddress when
		// building the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// Only the path /ping/5 counts: the expansion of base/[type]/[source_id] that the
				// nested movie with id 5 must produce. Every request still gets the 4-byte reply
				// "<r/>".
				if (ex.getRequestURI().getPath().equals("/ping/5")) pinged.countDown();
				ex.sendResponseHeaders(200, 4);
				OutputStream out = ex.getResponseBody();
				out.write("<r/>".getBytes("UTF-8"));
				out.close();
			}
		});
		server.start();
		RequestDownloadManager mgr = new RequestDownloadManager();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			RemoteConfig.initialize("<data><params><param name=\"download_hub_url\">" + base + "/[type]/[source_id]</param></params></data>");
			File list = tmp.newFile("downloadList.xml");
			Files.write(list.toPath(), ("<downloads><title>My downloads</title><items><group><title>Album</title><items>"
					+ "<movie id=\"5\"><title>Track</title></movie></items></group></items></downloads>").getBytes("UTF-8"));
			mgr.setConfigFileName(list.getPath());
			mgr.loadDownloadList();
			assertTrue("the nested request is pinged", pinged.await(5, TimeUnit.SECONDS));
		} finally {
			// Cleanup sits in finally, so the loaded entry is removed and the server stopped even
			// when the assertion fails.
			mgr.remove(mgr.getRootGroup().getFlat(0));
			server.stop(0);
		}
	}
}
