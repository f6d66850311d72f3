/*
 * Starts the catalogue server and edits its config so the login URL points to /join? instead of
 * /login?. A separate JDK HttpServer serves the edited config, and the program is started against
 * it. The login then gets a reply the program cannot parse, and its error report window opens. The
 * test checks that the report names the XML parse exception and that the Copy button puts the same
 * text on the clipboard.
 */
package org.calmeza.e2e;

import static org.calmeza.e2e.Program.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;

import org.junit.AfterClass;
import org.junit.Test;

/** A login reply that is not XML: the stand-in's config is served with its login URL on a page of HTML. */
public class ErrorReportE2ETest {

	@AfterClass
	public static void stopCatalogue() {
		stop();
	}

	@Test
	public void anUnexpectedReplyOpensTheErrorReportWhoseTextIsCopied() throws Exception {
		// There is no class setup, because the config has to be edited before the program starts.
		clearWorkingFolder();
		startCatalogue(freePort());
		// Only URLs starting with base + "/login?" change; every other URL still points at the
		// catalogue server.
		byte[] config = new String(get("/config"), StandardCharsets.UTF_8).replace(base + "/login?", base + "/join?")
				.getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free port; backlog 0 leaves the queue length to the system
		// default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/config", ex -> {
			ex.sendResponseHeaders(200, config.length);
			ex.getResponseBody().write(config);
			ex.close();
		});
		server.start();
		// The program reads its config from this server instead of from the catalogue server.
		startProgram("http://127.0.0.1:" + server.getAddress().getPort() + "/config");

		// enterLogin is used rather than login, because no main window will appear.
		enterLogin(USER, PASSWORD);
		waitFor("the error report", () -> window("copyBtn") != null);
		Window report = onEdt(() -> window("copyBtn"));
		String text = onEdt(() -> Program.<JTextArea>comp(report, "reportText").getText());
		assertTrue(text, text.contains("net.n3.nanoxml.XMLParseException"));
		edt(() -> Program.<AbstractButton>comp(report, "copyBtn").doClick());
		// The clipboard is read on the event thread and must equal the whole report text.
		assertEquals(text, onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)));
		server.stop(0);
	}
}
