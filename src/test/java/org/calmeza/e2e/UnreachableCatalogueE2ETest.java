/*
 * Starts the program against a free port where nothing listens and checks both connection_timeout
 * texts in the error box. It then starts the catalogue on that port and logs in.
 */
package org.calmeza.e2e;

import static org.calmeza.e2e.Program.*;
import static org.junit.Assert.assertEquals;

import java.awt.Window;

import javax.swing.AbstractButton;

import org.junit.AfterClass;
import org.junit.Test;

public class UnreachableCatalogueE2ETest {

	@AfterClass
	public static void stopCatalogue() {
		stop();
	}

	@Test
	public void anUnreachableCatalogueIsReportedAndLoginWorksOnceItAnswers() throws Exception {
		clearWorkingFolder();
		int port = freePort();
		startProgram("http://127.0.0.1:" + port + "/config");
		waitFor("the error box", () -> errorBox() != null);
		Window box = onEdt(() -> errorBox());
		assertEquals(errorText("connection_timeout", "short"), onEdt(() -> text(comp(box, "messageLbl"))));
		assertEquals(errorText("connection_timeout", "full"), onEdt(() -> text(comp(box, "descriptionTxt"))));
		edt(() -> Program.<AbstractButton>comp(box, "okBtn").doClick());

		startCatalogue(port);
		login(USER, PASSWORD);
	}
}
