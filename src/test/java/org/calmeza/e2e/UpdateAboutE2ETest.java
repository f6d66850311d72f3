/*
 * Copies the catalogue data into the "announcing" folder and adds an announce element for version
 * NEWER with the text NEWS. It then starts the catalogue on that folder and the program against
 * its config. t1 handles the update notice that appears without any click: it checks both versions
 * and the news, then uses Visit and Cancel. t2, which runs after t1 by name, logs in as USER and
 * checks the About box.
 */
package org.calmeza.e2e;

import static org.calmeza.e2e.Program.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;

import com.fenvetor.FenveTor;
import com.fenvetor.config.AppInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A start against a catalogue that announces a newer version, then Help > About after the login. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateAboutE2ETest {
	static final String NEWER = "1.1", NEWS = "Version 1.1 plays previews faster.";

	@BeforeClass
	public static void startAnnouncing() throws Exception {
		clearWorkingFolder();
		// The stand-in's own data with its announcement, beside its track files.
		Path data = new File("announcing").toPath();
		// The folder is deleted and created again, because Files.copy without options throws
		// FileAlreadyExistsException if a target already exists.
		deleteTree(data);
		Files.createDirectories(data);
		Path stubs = new File(ROOT, "stubs/catalogue").toPath();
		for (String f : new String[] { "track1.mp3", "track2.mp3", "track3.mp3" }) Files.copy(stubs.resolve(f), data.resolve(f));
		String xml = new String(Files.readAllBytes(stubs.resolve("catalogue.xml")), StandardCharsets.UTF_8);
		// The announce element is put in front of every "<http_errors>" in the copy. With one such
		// tag, it becomes that element's sibling.
		Files.write(data.resolve("catalogue.xml"), xml.replace("<http_errors>",
				"<announce version=\"" + NEWER + "\">" + NEWS + "</announce><http_errors>").getBytes(StandardCharsets.UTF_8));
		startCatalogue(freePort(), data.toAbsolutePath().toString());
		Program.startProgram(base + "/config");
	}

	@AfterClass
	public static void stopCatalogue() {
		stop();
	}

	@Test
	public void t1_theUpdateNoticeShowsBothVersionsAndTheNewsAndVisitsTheSupportPage() throws Exception {
		waitFor("the update notice with its news", () -> window("visitBtn") != null
				&& text(comp(window("visitBtn"), "infoTxt")).equals(NEWS));
		Window dlg = onEdt(() -> window("visitBtn"));
		assertEquals("Update available", ((Dialog) dlg).getTitle());
		// Both versions are joined with a space. For example, an app version of 1.0 gives "1.0
		// 1.1".
		assertEquals(FenveTor.getCore().getAppInfo().getAppVersion() + " " + NEWER, onEdt(() -> text(comp(dlg, "curVersionLbl")) + " " + text(comp(dlg, "newVersionLbl"))));
		edt(() -> Program.<AbstractButton>comp(dlg, "visitBtn").doClick());
		// The check needs the support page's URL followed by a line break in the browser log.
		waitFor("the support page in the browser", () -> browserLog().contains(base + "/support\n"));
		edt(() -> Program.<AbstractButton>comp(dlg, "cancelBtn").doClick());
		waitFor("the notice to close", () -> window("visitBtn") == null);
	}

	@Test
	public void t2_aboutShowsTheAppInfoAndVisitsItsWebsite() throws Exception {
		login(USER, PASSWORD);
		clickLater("aboutIt");
		waitFor("the About box", () -> window("homepageLnk") != null);
		Window about = onEdt(() -> window("homepageLnk"));
		AppInfo info = FenveTor.getCore().getAppInfo();
		assertEquals(info.getAppName(), onEdt(() -> text(comp(about, "appNameLbl"))));
		assertTrue(onEdt(() -> text(comp(about, "appVersionLbl"))).startsWith("Version: " + info.getAppVersion()));
		String site = onEdt(() -> text(comp(about, "homepageLnk")));
		edt(() -> Program.<AbstractButton>comp(about, "homepageLnk").doClick());
		// The site's URL must be the last entry in the log, coming after the support page from t1.
		waitFor("the website in the browser", () -> browserLog().endsWith(site + "\n"));
		edt(() -> Program.<AbstractButton>comp(about, "okBtn").doClick());
	}
}
