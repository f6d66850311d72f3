/*
 * Drives the running desktop program through its Browser, Downloader and My Account tabs, and
 * checks what the Swing components show against the catalogue XML, which it reads with XPath. The
 * tests run in name order on one program, which the class setup starts and logs in once, so each
 * test begins where the one before stopped. t0 leaves Top Downloads shown with an album selected,
 * and t0a reuses that album. t1 selects the album that t2 downloads, and t3 repeats that download.
 * t4 restarts the catalogue server with no albums. Every look at Swing goes through onEdt or edt,
 * and each change the program makes is awaited with waitFor.
 */
package org.calmeza.e2e;

import static org.calmeza.e2e.Program.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;

import com.fenvetor.FenveTor;

import org.calmeza.panels.browser.BrowserPanel;
import org.calmeza.panels.browser.releaseinfo.ReleaseInfoPnl;
import org.jdesktop.swingx.JXList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Switching charts, browsing to an album, then downloading it from the album info, then an empty chart (each test goes on from the one before). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowseDownloadE2ETest {
	/**
	 * The catalogue XML must hold this artist, with this album among its albums; t1 selects them
	 * and t2 and t3 download the album.
	 */
	static final String ARTIST = "Backyard Comets", ALBUM = "Garage Astronomy";

	@BeforeClass
	public static void startProgram() throws Exception {
		// start clears the config, cache and downloads folders before launching, so the download
		// counts and files checked in t2 begin from nothing.
		start();
		login(USER, PASSWORD);
	}

	@AfterClass
	public static void stopCatalogue() {
		// Only the catalogue server process is destroyed; the program keeps running in the test
		// JVM.
		stop();
	}

	@Test
	public void t0_switchingChartsClearsTheSelectionAndTheAlbumInfo() throws Exception {
		// New Releases is the chart awaited first; more than one entry is needed because index 1
		// is used below.
		waitFor("the New Releases chart", () -> Program.<JList<?>>comp(tab("Browser"), "releaseLst").getModel().getSize() > 1);
		// The title at index 1 is kept so the switch to Top Downloads can be seen as a different
		// title at the same index.
		String newRelease = onEdt(() -> chartAlbums().get(1));
		edt(() -> Program.<JList<?>>comp(tab("Browser"), "releaseLst").setSelectedIndex(1));
		// The label reads "Title (year)"; matching up to " (" keeps a title such as "Sky" from
		// matching "Sky High (2001)".
		waitFor("the info of " + newRelease, () -> text(comp(comp(tab("Browser"), "chartSplt"), "titleLbl")).startsWith(newRelease + " ("));

		edt(() -> Program.<AbstractButton>comp(tab("Browser"), "topDownloadsLnk").doClick());
		waitFor("the Top Downloads chart", () -> !chartAlbums().get(1).equals(newRelease));
		// -1 is JList's index for no selection, so switching charts must have cleared it.
		assertEquals(-1, (int) onEdt(() -> Program.<JList<?>>comp(tab("Browser"), "releaseLst").getSelectedIndex()));
		assertEquals(ReleaseInfoPnl.NO_INFO_STR, onEdt(() -> text(comp(comp(tab("Browser"), "chartSplt"), "messageLbl"))));
		// This album stays selected when the test ends, and t0a looks for it in the other chart.
		String topAlbum = onEdt(() -> chartAlbums().get(1));
		edt(() -> Program.<JList<?>>comp(tab("Browser"), "releaseLst").setSelectedIndex(1));
		waitFor("the info of " + topAlbum, () -> text(comp(comp(tab("Browser"), "chartSplt"), "titleLbl")).startsWith(topAlbum + " ("));
	}

	@Test
	public void t0a_anAlbumShownInOneChartShowsInTheOtherAndDeselectingItKeepsItsInfo() throws Exception {
		String album = onEdt(() -> chartAlbums().get(1));
		edt(() -> Program.<AbstractButton>comp(tab("Browser"), "newReleasesLnk").doClick());
		// The message label is back in the split pane once the switch has cleared the info panel.
		waitFor("the New Releases chart", () -> find(comp(tab("Browser"), "chartSplt"), "messageLbl") != null);
		// indexOf gives -1 when the album is not in New Releases, so the test needs the album in
		// both charts.
		int index = onEdt(() -> chartAlbums().indexOf(album));
		edt(() -> Program.<JList<?>>comp(tab("Browser"), "releaseLst").setSelectedIndex(index));
		waitFor("the info of " + album, () -> text(comp(comp(tab("Browser"), "chartSplt"), "titleLbl")).startsWith(album + " ("));
		edt(() -> Program.<JList<?>>comp(tab("Browser"), "releaseLst").clearSelection());
		// Checked at once, without waiting: clearing the selection must leave the album's info in
		// place.
		assertTrue(onEdt(() -> text(comp(comp(tab("Browser"), "chartSplt"), "titleLbl"))).startsWith(album + " ("));
	}

	@Test
	public void t1_browseALetterPageByPageThenAnArtistThenAnAlbum() throws Exception {
		// Artist names starting with B, in file order. The list is expected to show five per page,
		// so seven such names give pages "1 / 2" and "2 / 2", with entries 5 and 6 on page 2.
		List<String> artistsB = dataList("/catalogue/artists/artist[starts-with(., 'B')]");
		edt(() -> button(comp(tab("Browser"), "letterPnl"), "B").doClick());
		waitFor("page 1 of B", () -> artists().equals(artistsB.subList(0, 5)));
		assertEquals(Arrays.asList("1 / 2", "2 / 2"), onEdt(() -> pages()));
		edt(() -> Program.<AbstractButton>comp(tab("Browser"), "nextBtn").doClick());
		waitFor("page 2 of B", () -> artists().equals(artistsB.subList(5, 7)));

		// Clicking B again returns to page 1, so ARTIST has to be among the first five B names.
		edt(() -> button(comp(tab("Browser"), "letterPnl"), "B").doClick());
		waitFor("page 1 of B again", () -> artists().contains(ARTIST));
		edt(() -> {
			JXList list = comp(tab("Browser"), "mainLst");
			list.setSelectedIndex(artists().indexOf(ARTIST));
		});
		// Albums are joined to their artist by id: album/@artist equals the matching artist's @id.
		List<String> albums = dataList("/catalogue/albums/album[@artist=/catalogue/artists/artist[.='" + ARTIST + "']/@id]/title");
		// Both lists are sorted, so only the set of titles is checked, not the order the table
		// shows.
		waitFor("the albums of " + ARTIST, () -> sorted(column(comp(tab("Browser"), "releaseListTbl"), "Title")).equals(sorted(albums)));

		edt(() -> {
			JTable t = comp(tab("Browser"), "releaseListTbl");
			// The row is looked up in the view's Title column, and that same view row is then
			// selected.
			int row = column(t, "Title").indexOf(ALBUM);
			t.setRowSelectionInterval(row, row);
		});
		List<String> tracks = new ArrayList<String>();
		// Track rows read "Artist - Track", so the expected titles are built in that form.
		for (String t : dataList("/catalogue/albums/album[title='" + ALBUM + "']/track")) tracks.add(ARTIST + " - " + t);
		// The download button must be enabled as well, because t2 clicks it straight away.
		waitFor("the tracks of " + ALBUM, () -> column(comp(tab("Browser"), "trackListTbl"), "Title").equals(tracks)
				&& comp(tab("Browser"), "downloadBtn").isEnabled());
		assertEquals(ALBUM + " (" + data("/catalogue/albums/album[title='" + ALBUM + "']/@year") + ")",
				onEdt(() -> text(comp(tab("Browser"), "titleLbl"))));
	}

	@Test
	public void t2_downloadTheAlbumIntoTheDownloadFolderAndTheAccount() throws Exception {
		String album = "/catalogue/albums/album[title='" + ALBUM + "']";
		List<String> ids = dataList(album + "/track/@id"), titles = dataList(album + "/track");
		// The balance is kept as the file's string, because the status bar label is compared with
		// it as text.
		String start = data("/catalogue/users/user[@email='" + USER + "']/@balance");
		// The album's tracks cost its track price each (none has a price of its own).
		String left = new BigDecimal(start)
				.subtract(new BigDecimal(data(album + "/@track_price")).multiply(new BigDecimal(ids.size()))).toPlainString();

		// Starts the album download that was selected at the end of t1.
		edt(() -> Program.<AbstractButton>comp(tab("Browser"), "downloadBtn").doClick());
		// The count 2 is written out here, so it matches only while the album has two tracks and
		// no earlier download ran in this class.
		waitFor("the downloader to finish", () -> status().startsWith("Active: 0  Queued: 0  Completed: 2  Failed: 0"));
		List<String> files = new ArrayList<String>();
		// Names are "Artist - 0N - Title.mp3"; track 1 gives "01", but the fixed "0" prefix fits
		// only positions 1 to 9.
		for (int i = 0; i < titles.size(); i++) files.add(ARTIST + " - 0" + (i + 1) + " - " + titles.get(i) + ".mp3");
		// downloads() lists each group name followed by its items; exactly one group is expected,
		// named "Artist - Album".
		assertEquals(Arrays.asList(ARTIST + " - " + ALBUM, files.toString()), onEdt(() -> downloads()));
		for (int i = 0; i < ids.size(); i++) {
			// Files land under downloads/Artist/Year - Album/, and each must hold the same bytes
			// the catalogue server returns for /preview/<id>.mp3.
			File f = new File("downloads/" + ARTIST + "/" + data(album + "/@year") + " - " + ALBUM + "/" + files.get(i));
			assertArrayEquals(f.getPath(), get("/preview/" + ids.get(i) + ".mp3"), Files.readAllBytes(f.toPath()));
		}
		// The status bar shows a changed balance before the account is refreshed; the exact value
		// is checked later.
		waitFor("a lower balance in the status bar", () -> !text(comp(mainWindow(), "trafficLbl")).equals(start));

		edt(() -> Program.<AbstractButton>comp(tab("Browser"), "myDownloadsLnk").doClick());
		// The history must grow by one row per track. For example, 3 orders in the file plus 2
		// tracks gives 5 rows.
		int ordersBefore = dataList("/catalogue/users/user[@email='" + USER + "']/order").size();
		waitFor("the history", () -> column(trackTable(tab("My Account")), "Title").size() == ordersBefore + ids.size());
		List<String> history = onEdt(() -> column(trackTable(tab("My Account")), "Title"));
		for (String t : titles) assertTrue(history.toString(), history.contains(ARTIST + " - " + t));
		// The refresh button updates the account panel, which is then compared with the computed
		// balance. For example, 10.00 - 0.99 × 2 = 8.02 as the label text.
		edt(() -> Program.<AbstractButton>comp(tab("My Account"), "refreshAccInfoBtn").doClick());
		waitFor("the balance " + left + " in the account and the status bar", () -> text(comp(tab("My Account"), "balanceLbl"))
				.equals(left) && text(comp(mainWindow(), "trafficLbl")).equals(left));
	}

	@Test
	public void t3_downloadingTheAlbumAgainAddsNothing() throws Exception {
		List<String> before = onEdt(() -> downloads());
		edt(() -> Program.<AbstractButton>comp(tab("Browser"), "downloadBtn").doClick());
		// Checked at once after the click: a second download of an album already fetched must
		// leave the list unchanged.
		assertEquals(before, onEdt(() -> downloads()));
		// The counts stay at the two completed tracks from t2.
		assertTrue(onEdt(() -> status()).startsWith("Active: 0  Queued: 0  Completed: 2  Failed: 0"));
	}

	@Test
	public void t4_aChartWithoutAlbumsLeavesTheBrowserIdle() throws Exception {
		Path data = new File("no-albums").toPath(), stubs = new File(ROOT, "stubs/catalogue").toPath();
		// Removes any folder left from an earlier run before the new data folder is built.
		deleteTree(data);
		Files.createDirectories(data);
		Files.copy(stubs.resolve("track1.mp3"), data.resolve("track1.mp3"));
		String xml = new String(Files.readAllBytes(stubs.resolve("catalogue.xml")), StandardCharsets.UTF_8);
		// (?s) lets .* span lines, and the greedy match runs from the first <albums> to the last
		// </albums>. Every album is removed, while the users and artists stay.
		Files.write(data.resolve("catalogue.xml"), xml.replaceAll("(?s)<albums>.*</albums>", "<albums/>").getBytes(StandardCharsets.UTF_8));
		int port = Integer.parseInt(base.replaceAll(".*:", ""));
		stop();
		// The new server can only bind the same port once /config stops answering.
		waitFor("the stand-in to stop", () -> get("/config") == null);
		// The extra argument makes the server read the no-albums folder, and startCatalogue
		// returns once /config answers again.
		startCatalogue(port, data.toAbsolutePath().toString());

		edt(() -> Program.<AbstractButton>comp(tab("Browser"), "topDownloadsLnk").doClick());
		waitFor("the empty chart", () -> chartAlbums().isEmpty());
		// The Browser panel must stop reporting busy even though the chart has nothing to load.
		waitFor("the Browser to be idle", () -> !FenveTor.getCore().getPanelsManager().getPanel(BrowserPanel.class.getName()).isBusy());
	}

	static List<String> artists() {
		JXList list = comp(tab("Browser"), "mainLst");
		List<String> names = new ArrayList<String>();
		// Reads the strings the list shows, so callers run this on the event thread.
		for (int i = 0; i < list.getElementCount(); i++) names.add(list.getStringAt(i));
		return names;
	}

	static List<String> pages() {
		JComboBox<?> pages = comp(tab("Browser"), "pagesCmb");
		List<String> items = new ArrayList<String>();
		// Items are turned into strings such as "1 / 2".
		for (int i = 0; i < pages.getItemCount(); i++) items.add(String.valueOf(pages.getItemAt(i)));
		return items;
	}

	static AbstractButton button(Container c, String text) {
		// Only the direct children of c are searched, and the first button with exactly that text
		// wins.
		for (Component k : c.getComponents()) if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
		throw new IllegalStateException("no button " + text);
	}
}
