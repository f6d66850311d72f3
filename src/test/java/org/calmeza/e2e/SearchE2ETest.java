/*
 * Drives the Search tab of one running program, logged in as POOR, against one catalogue server
 * that every test in the class shares. JUnit runs the tests in name order, and each test builds on
 * the previous one. t1 searches for "comet". t2 clicks Download on one of t1's tracks. t2b
 * searches again, clicks album links and stops and restarts the catalogue around a failed album
 * load. t3 ends with a search that matches nothing. Clicks and reads made outside the waitFor
 * conditions go through edt or onEdt.
 */
package org.calmeza.e2e;

import static org.calmeza.e2e.Program.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.jdesktop.swingx.JXTreeTable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Searching from the search panel, as the user with too little money, who then tries to download a
 * track found and opens the albums of tracks found, also while the catalogue is down; a search
 * without matches ends the class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchE2ETest {
	/**
	 * t1 expects ARTIST to be the only name in the data containing "comet". t2 expects TRACK to
	 * cost more than POOR's balance.
	 */
	static final String ARTIST = "Backyard Comets", TRACK = "Telescope Blues";

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
		login(POOR, POOR_PASSWORD);
	}

	@AfterClass
	public static void stopCatalogue() {
		stop();
	}

	@Test
	public void t1_searchFindsAlbumsAndTracks() throws Exception {
		// "comet" is in this artist's name and in none of the other names or titles.
		String artist = "/catalogue/albums/album[@artist=/catalogue/artists/artist[.='" + ARTIST + "']/@id]";
		// The artist string is an XPath expression selecting the albums whose artist attribute is
		// the id of the artist named ARTIST. Their title and track children give the expected
		// rows.
		List<String> albums = new ArrayList<String>(), tracks = new ArrayList<String>();
		// Rows of both tables read "artist - title", so each expected entry is ARTIST, " - " and
		// the title from the data.
		for (String t : dataList(artist + "/title")) albums.add(ARTIST + " - " + t);
		for (String t : dataList(artist + "/track")) tracks.add(ARTIST + " - " + t);
		search("comet");
		// Both sides go through sorted before equals, so row order does not matter. Each title
		// must still appear as often as in the data, and nothing else may be listed.
		waitFor("the albums and tracks found", () -> sorted(column(comp(tab("Search"), "releaseListTbl"), "Title")).equals(sorted(albums))
				&& sorted(column(trackTable(comp(tab("Search"), "tracksTabPnl")), "Title")).equals(sorted(tracks)));
		// The result tab titles carry the counts. For example, 2 albums and 9 tracks give "Albums
		// (2) Tracks (9)".
		assertEquals("Albums (" + albums.size() + ") Tracks (" + tracks.size() + ")", onEdt(() -> {
			JTabbedPane results = comp(tab("Search"), "resultsTabs");
			return results.getTitleAt(0) + " " + results.getTitleAt(1);
		}));
	}

	@Test
	public void t2_aTrackTheBalanceDoesNotCoverFailsToDownload() throws Exception {
		// The balance is read as the data file's attribute text. The failure text and trafficLbl
		// must both show it unchanged.
		String balance = data("/catalogue/users/user[@email='" + POOR + "']/@balance");
		edt(() -> {
			JTable t = trackTable(comp(tab("Search"), "tracksTabPnl"));
			Rectangle cell = t.getCellRect(column(t, "Title").indexOf(ARTIST + " - " + TRACK), t.getColumnModel().getColumnIndex("Download"), true);
			// A single MOUSE_CLICKED with button 1 is dispatched straight to the table at the
			// centre of TRACK's Download cell, so no real mouse is needed. No press or release is
			// sent.
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					cell.x + cell.width / 2, cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1));
		});
		waitFor("the download to fail", () -> text(comp(comp(mainWindow(), "statusBar"), "statusLbl"))
				.startsWith("Active: 0  Queued: 0  Completed: 0  Failed: 1"));
		edt(() -> {
			JXTreeTable list = comp(tab("Downloader"), "downloadsLst");
			// Expanding first makes row 1 the first child of the first top-level row. Selecting
			// that row is what fills stateLbl here.
			list.expandAll();
			list.setRowSelectionInterval(1, 1);
		});
		String state = onEdt(() -> text(comp(tab("Downloader"), "stateLbl")));
		assertTrue(state, state.contains("Not enough money") && state.contains(balance));
		assertFalse(new File("downloads").exists());
		assertEquals(balance, onEdt(() -> text(comp(mainWindow(), "trafficLbl"))));
	}

	@Test
	public void t2b_theAlbumPickedLastIsShownAfterOneStillLoadingOrOneThatFailed() throws Exception {
		search("s");
		List<Integer> rows = new ArrayList<Integer>();
		waitFor("tracks of four albums", () -> {
			List<String> albums = column(trackTable(comp(tab("Search"), "tracksTabPnl")), "Album");
			rows.clear();
			// Keeps the first row of each distinct album, up to four, because indexOf returns the
			// first occurrence. For albums A, A, B, C, C, D the rows are 0, 2, 3 and 5. rows is
			// cleared just above because the condition may run more than once.
			for (int i = 0; i < albums.size() && rows.size() < 4; i++) if (albums.indexOf(albums.get(i)) == i) rows.add(i);
			return rows.size() == 4;
		});
		List<String> albums = onEdt(() -> column(trackTable(comp(tab("Search"), "tracksTabPnl")), "Album"));
		edt(() -> clickAlbum(rows.get(0)));
		waitFor("the info of " + albums.get(rows.get(0)), () -> albumPane("titleLbl").startsWith(albums.get(rows.get(0)) + " ("));
		// Both clicks go into one EDT task, so the second album is picked before the first one's
		// info can arrive. The pane must end up showing rows.get(2).
		edt(() -> {
			clickAlbum(rows.get(1));
			clickAlbum(rows.get(2));
		});
		waitFor("the info of " + albums.get(rows.get(2)), () -> albumPane("titleLbl").startsWith(albums.get(rows.get(2)) + " ("));

		int port = Integer.parseInt(base.replaceAll(".*:", ""));
		stop();
		waitFor("the stand-in to stop", () -> get("/config") == null);
		edt(() -> clickAlbum(rows.get(3)));
		// With the catalogue down, the fourth album, which has not been loaded before, must show
		// this message.
		waitFor("the failure in the album pane", () -> albumPane("messageLbl").equals("Failed to retrieve album info from server"));
		startCatalogue(port);
		edt(() -> clickAlbum(rows.get(0)));
		waitFor("the info of " + albums.get(rows.get(0)) + " again", () -> albumPane("titleLbl").startsWith(albums.get(rows.get(0)) + " ("));
	}

	@Test
	public void t3_aSearchWithoutMatchesClearsTheResults() throws Exception {
		search("no such words");
		waitFor("no results", () -> column(comp(tab("Search"), "releaseListTbl"), "Title").isEmpty()
				&& column(trackTable(comp(tab("Search"), "tracksTabPnl")), "Title").isEmpty()
				&& text(comp(tab("Search"), "albumsPagerTitleLbl")).equals("No results found"));
	}

	/** Clicks the album link of that row of the tracks found. */
	static void clickAlbum(int row) {
		// This must run on the EDT, and every caller wraps it in edt. It clicks the centre of the
		// Album cell the same way t2 clicks Download.
		JTable t = trackTable(comp(tab("Search"), "tracksTabPnl"));
		Rectangle cell = t.getCellRect(row, t.getColumnModel().getColumnIndex("Album"), true);
		t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				cell.x + cell.width / 2, cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1));
	}

	/** The text of that label in the album pane below the tracks found. */
	static String albumPane(String label) throws Exception {
		return text(comp(comp(tab("Search"), "tracksTabPnl"), label));
	}

	static void search(String words) throws Exception {
		edt(() -> {
			// The words go in as the combo's selected item, then searchBtn is clicked. Both happen
			// in one EDT task.
			Program.<JComboBox<?>>comp(tab("Search"), "searchEd").setSelectedItem(words);
			Program.<AbstractButton>comp(tab("Search"), "searchBtn").doClick();
		});
	}
}
