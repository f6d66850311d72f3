/*
 * Checks the connection settings, the download options and the downloader's controls on one
 * program, with tests in name order that continue from each other. The setup starts the program
 * and slowProxy, which forwards to the catalogue server and throttles its replies. t1 sets the
 * proxy in the login window's settings, checks the config file and the reopened dialog, then logs
 * in through it. t2 downloads ALBUM through the proxy, then stops and restarts that download. t3
 * opens folders, which are recorded in the browser log, and then deletes the album from the
 * downloader list and its saved file.
 */
package org.calmeza.e2e;

import static org.calmeza.e2e.Program.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetor.FenveTor;
import com.fenvetor.config.LocalConfig;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXTreeTable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Connection settings with a slow proxy, then the download options and the downloader's controls
 * on an album that downloads through it (each test goes on from the one before).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloaderE2ETest {
	/**
	 * The album must be in the New Releases chart. t2 expects Completed: 3, its track count, since
	 * no other download runs in this class.
	 */
	static final String ALBUM = "Sand Circuits";
	/**
	 * Set by the setup and typed into the proxy port field in t1.
	 */
	static int proxyPort;

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
		// slowProxy reads the server's port from base, so start must run first.
		proxyPort = slowProxy();
	}

	@AfterClass
	public static void stopCatalogue() {
		stop();
	}

	@Test
	public void t1_proxySettingsAreSavedShownAgainAndUsed() throws Exception {
		// loginEd being enabled shows that the login window is ready.
		waitFor("the login window, ready", () -> comp(window("loginEd"), "loginEd").isEnabled());
		// clickLater is used because this button opens a modal dialog: a click inside edt's
		// invokeAndWait would not return until the dialog closed.
		clickLater("optionsBtn");
		waitFor("the connection settings", () -> window("proxyAddrEd") != null);
		edt(() -> {
			Window dlg = window("proxyAddrEd");
			Program.<AbstractButton>comp(dlg, "useProxyRb").doClick();
			Program.<JTextComponent>comp(dlg, "proxyAddrEd").setText("127.0.0.1");
			Program.<JTextComponent>comp(dlg, "proxyPortEd").setText(Integer.toString(proxyPort));
			Program.<JTextComponent>comp(dlg, "proxyUserEd").setText("listener");
			Program.<AbstractButton>comp(dlg, "okBtn").doClick();
		});
		waitFor("the settings to close", () -> window("proxyAddrEd") == null);
		// A fresh LocalConfig is loaded from the file, so the check covers what was written to
		// disk, not the settings in memory.
		LocalConfig saved = new LocalConfig();
		saved.setConfigFileName(FenveTor.getCore().getAppInfo().getLocalConfigFileName());
		saved.loadFromFile();
		assertEquals(Arrays.asList(true, "127.0.0.1", proxyPort, "listener"),
				Arrays.asList(saved.getProxyEnabled(), saved.getProxyAddress(), saved.getProxyPort(), saved.getProxyUser()));

		clickLater("optionsBtn");
		waitFor("the connection settings again", () -> window("proxyAddrEd") != null);
		// The dialog is captured once and then read inside later event-thread calls.
		Window dlg = onEdt(() -> window("proxyAddrEd"));
		assertEquals(Arrays.asList("true", "127.0.0.1", Integer.toString(proxyPort), "listener"), onEdt(() -> Arrays.asList(
				String.valueOf(Program.<AbstractButton>comp(dlg, "useProxyRb").isSelected()), text(comp(dlg, "proxyAddrEd")),
				text(comp(dlg, "proxyPortEd")), text(comp(dlg, "proxyUserEd")))));
		// Cancel closes the dialog without saving again.
		edt(() -> Program.<AbstractButton>comp(dlg, "cancelBtn").doClick());

		login(USER, PASSWORD);
		// The server's output goes to catalogue-<port>.log, so the port is taken from base.
		String log = new String(Files.readAllBytes(new File("catalogue-" + base.replaceAll(".*:", "") + ".log").toPath()),
				StandardCharsets.UTF_8);
		// The request line carries the absolute URL, as a proxy sends it, which shows the login
		// went through the proxy.
		assertTrue(log, log.contains("GET " + base + "/login?"));
	}

	@Test
	public void t2_theDownloadOptionsPlaceTheAlbumAndAStoppedDownloadCompletesWhenStarted() throws Exception {
		// The options item opens a modal dialog too, so it is clicked later.
		clickLater("optionsIt");
		waitFor("the options", () -> window("subdirTplEd") != null);
		edt(() -> {
			Window dlg = window("subdirTplEd");
			// With these templates each track is saved as <download path>/<album>/<pos> -
			// <track>.mp3, the path checked at the end of this test.
			Program.<JComboBox<?>>comp(dlg, "subdirTplEd").setSelectedItem("[album]");
			Program.<JComboBox<?>>comp(dlg, "filenameTplEd").setSelectedItem("[pos] - [track]");
			Program.<AbstractButton>comp(dlg, "okBtn").doClick();
		});
		waitFor("the New Releases chart", () -> Program.<JList<?>>comp(tab("Browser"), "releaseLst").getModel().getSize() > 0);
		edt(() -> Program.<JList<?>>comp(tab("Browser"), "releaseLst").setSelectedIndex(chartAlbums().indexOf(ALBUM)));
		waitFor("the album's download button", () -> comp(comp(tab("Browser"), "chartSplt"), "downloadBtn").isEnabled());
		edt(() -> Program.<AbstractButton>comp(comp(tab("Browser"), "chartSplt"), "downloadBtn").doClick());

		// The throttled proxy keeps the download active long enough for the stop below to catch
		// it.
		waitFor("a running download", () -> !status().startsWith("Active: 0"));
		edt(() -> {
			// Row 0 is the album's group, the only entry in the list.
			Program.<JXTreeTable>comp(tab("Downloader"), "downloadsLst").setRowSelectionInterval(0, 0);
			Program.<AbstractButton>comp(tab("Downloader"), "stopBtn").doClick();
		});
		waitFor("the album stopped", () -> status().startsWith("Active: 0  Queued: 0"));
		// Fewer than three completed shows that the stop interrupted the download.
		assertFalse(onEdt(() -> status()).startsWith("Active: 0  Queued: 0  Completed: 3"));
		edt(() -> Program.<AbstractButton>comp(tab("Downloader"), "startBtn").doClick());
		waitFor("the album downloaded", () -> status().startsWith("Active: 0  Queued: 0  Completed: 3  Failed: 0"));
		for (String[] track : tracks()) {
			// For example, the first track is expected at <download path>/Sand Circuits/01 -
			// <title>.mp3.
			File f = new File(FenveTor.getCore().getLocalConfig().getDownloadPath(), ALBUM + "/" + track[0] + " - " + track[1] + ".mp3");
			assertArrayEquals(f.getPath(), get("/preview/" + track[2] + ".mp3"), Files.readAllBytes(f.toPath()));
		}
	}

	@Test
	public void t3_openFolderRecordsTheFoldersAndDeleteRemovesTheAlbum() throws Exception {
		// The path is made absolute because it is matched against the path the browser log
		// records.
		File folder = new File(FenveTor.getCore().getLocalConfig().getDownloadPath()).getAbsoluteFile();
		edt(() -> Program.<AbstractButton>comp(tab("Downloader"), "openFolderBtn").doClick());
		// Each recorded path ends in a newline, so the "\n" keeps this path from matching a longer
		// one.
		waitFor("the download folder opened", () -> browserLog().contains(folder.getPath() + "\n"));
		edt(() -> {
			// The Downloader tab is selected so the list is showing when it gets the mouse event
			// and opens its popup.
			Program.<JTabbedPane>comp(mainWindow(), "tabbedPane").setSelectedComponent(tab("Downloader"));
			JXTreeTable list = comp(tab("Downloader"), "downloadsLst");
			// Expanding puts the album's first track at row 1, under the group row.
			list.expandAll();
			Rectangle row = list.getCellRect(1, 0, true);
			// A right-button press 5 pixels inside the cell, marked as a popup trigger, opens the
			// list's context menu.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
					row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3));
			// Element 0 of the selected path is the open popup; each of its entries is cast to
			// JMenuItem and matched by text.
			for (MenuElement item : MenuSelectionManager.defaultManager().getSelectedPath()[0].getSubElements()) {
				if (((JMenuItem) item).getText().equals("Open containing folder")) ((JMenuItem) item).doClick();
			}
			// Closes the popup so later tests start with no menu open.
			MenuSelectionManager.defaultManager().clearSelectedPath();
		});
		// A track's containing folder is the album folder under the download folder.
		waitFor("the album folder opened", () -> browserLog().contains(new File(folder, ALBUM).getPath() + "\n"));

		File saved = new File(FenveTor.getCore().getAppInfo().getDownloadListFileName());
		assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains(ALBUM));
		edt(() -> {
			// Row 0 is the album group again, so Delete removes the whole album.
			Program.<JXTreeTable>comp(tab("Downloader"), "downloadsLst").setRowSelectionInterval(0, 0);
			Program.<AbstractButton>comp(tab("Downloader"), "deleteBtn").doClick();
		});
		waitFor("the album gone from the list", () -> downloads().isEmpty());
		// The saved download list is rewritten without the album.
		assertFalse(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains(ALBUM));
	}

	/** Position, title and id of each track of the album. */
	static List<String[]> tracks() throws Exception {
		List<String> titles = dataList("/catalogue/albums/album[title='" + ALBUM + "']/track");
		List<String> ids = dataList("/catalogue/albums/album[title='" + ALBUM + "']/track/@id");
		List<String[]> tracks = new ArrayList<String[]>();
		// "%02d" gives "01" for 1 and "12" for 12, the position format expected in the file names.
		for (int i = 0; i < titles.size(); i++) tracks.add(new String[] { String.format("%02d", i + 1), titles.get(i), ids.get(i) });
		return tracks;
	}
}
