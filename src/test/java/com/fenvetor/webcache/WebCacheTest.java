/*
 * Exercises WebCache regions against a local HTTP server and against files placed in the cache
 * folder beforehand. The first test forces many downloads to store into one missing folder tree at
 * the same moment. The others use cacheHolding so data comes from disk, and check how listener
 * events are delivered, including to a listener that requests more and to one that throws.
 */
package com.fenvetor.webcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebCacheTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void requestsStoringIntoOneMissingFolderAtOnceAllComplete() throws Exception {
		final int count = 30;
		// The barrier trips only when all 30 handlers are waiting, so no reply goes out until
		// every request is in flight, and the replies then race to store their files.
		final CyclicBarrier together = new CyclicBarrier(count);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool of exactly count threads is needed. With fewer threads the barrier would never
		// fill, and each handler would time out after 10 seconds and fail with an IOException.
		server.setExecutor(Executors.newFixedThreadPool(count));
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					together.await(10, TimeUnit.SECONDS);
				} catch (Exception e) {
					throw new IOException(e);
				}
				ex.sendResponseHeaders(200, 1);
				OutputStream out = ex.getResponseBody();
				out.write(7);
				out.close();
			}
		});
		server.start();
		try {
			WebCache cache = new WebCache(tmp.getRoot().getPath());
			// The sixteen-level region folder does not exist yet in the fresh temporary root, so
			// all 30 stores try to create the same folders together.
			cache.addRegion("covers", "a/b/c/d/e/f/g/h/i/j/k/l/m/n/o/p", "jpg");
			// Raising the limit to count lets the cache send all 30 requests at once; a lower
			// limit would leave the barrier short.
			cache.getRegion("covers").setMaxRemoteRequestsCount(count);
			final CountDownLatch done = new CountDownLatch(count);
			final AtomicInteger completed = new AtomicInteger();
			WebCacheListener listener = new WebCacheListener() {
				public void onCacheEvent(WebCacheEvent evt) {
					if (evt.getEventType() == WebCacheEvent.EVENT_COMPLETED) completed.incrementAndGet();
					// Failures count down too, so done is released even when stores fail, and the
					// completed count alone decides the outcome.
					if (evt.getEventType() == WebCacheEvent.EVENT_COMPLETED || evt.getEventType() == WebCacheEvent.EVENT_FAILED) done.countDown();
				}
			};
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			for (int i = 0; i < count; i++) cache.requestData("covers", base + i, i, listener);
			done.await(20, TimeUnit.SECONDS);
			assertEquals(count, completed.get());
		} finally {
			server.stop(0);
		}
	}
	/** A cache whose "covers" region already holds the files of the URLs given, each with its own URL as content. */
	private WebCache cacheHolding(String... urls) throws IOException {
		// Each file goes where the region itself maps the URL, with its parent folders created
		// first. It holds its own URL as bytes, so a listener can tell which file it received.
		WebCache cache = new WebCache(tmp.getRoot().getPath());
		cache.addRegion("covers", "covers", "jpg");
		for (String url : urls) {
			File f = new File(cache.getRegion("covers").getFullFileName(url));
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), url.getBytes("UTF-8"));
		}
		return cache;
	}

	@Test
	public void cachedDataReachesTheListenerWhichMayRequestMore() throws Exception {
		final WebCache cache = cacheHolding("http://h/1.jpg", "http://h/2.jpg");
		final List<String> got = new ArrayList<String>();
		cache.requestData("covers", "http://h/1.jpg", 1, new WebCacheListener() {
			public void onCacheEvent(WebCacheEvent evt) {
				try {
					got.add(IOUtils.toString(evt.getData(), "UTF-8"));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				// The size guard lets the listener ask for the second file only once, from inside
				// the first event. Both entries are present as soon as requestData returns, which
				// shows that cached data is delivered synchronously, nested request included.
				if (got.size() == 1) cache.requestData("covers", "http://h/2.jpg", 2, this);
			}
		});
		assertEquals("[http://h/1.jpg, http://h/2.jpg]", got.toString());
	}

	@Test
	public void aListenerThatThrowsLeavesLaterRequestsServed() throws Exception {
		WebCache cache = cacheHolding("http://h/1.jpg", "http://h/2.jpg");
		try {
			cache.requestData("covers", "http://h/1.jpg", 1, new WebCacheListener() {
				public void onCacheEvent(WebCacheEvent evt) {
					throw new IllegalStateException("listener fails");
				}
			});
			fail("the listener's exception reaches the caller");
		} catch (IllegalStateException expected) {
		}
		final List<Object> got = new ArrayList<Object>();
		cache.requestData("covers", "http://h/2.jpg", 2, new WebCacheListener() {
			public void onCacheEvent(WebCacheEvent evt) {
				got.add(evt.getKey());
			}
		});
		// evt.getKey() is the key passed with the request, here 2, so "[2]" shows that a request
		// after the failing listener was still served.
		assertEquals("[2]", got.toString());
	}
}
