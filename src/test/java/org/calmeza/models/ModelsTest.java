/*
 * Checks model and helper classes on hand-written XML and values, without any server or window.
 * The parts covered are RemoteConfig parameters and error texts, a LocalConfig file round trip,
 * re-enabling a ColumnList column, StrUtils size scaling, AccountInfo parsing with change events,
 * the entity list behind EntityListModel, and GenreList sorting.
 */
package org.calmeza.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetor.common.ColumnList;
import com.lorsavan.StrUtils;
import com.fenvetor.config.LocalConfig;
import com.fenvetor.config.RemoteConfig;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.n3.nanoxml.XMLUtils;

import org.calmeza.panels.browser.entitylist.EntityListModel;
import org.junit.Test;

/** The service's replies, read through the XML element accessors. */
public class ModelsTest {

	@Test
	public void remoteConfigReadsParamsAndErrorTexts() throws Exception {
		assertTrue(RemoteConfig.initialize("<data version=\"1\"><params>"
				+ "<param name=\"album_url\">http://127.0.0.1/album?id=[album_id]</param><param name=\"join_url\"/>"
				+ "</params><http_errors><error code=\"402\">Pay first</error></http_errors></data>"));
		assertEquals("http://127.0.0.1/album?id=[album_id]", RemoteConfig.getParam("album_url"));
		// An empty param element reads back as "", not null.
		assertEquals("", RemoteConfig.getParam("join_url"));
		assertEquals("Pay first", RemoteConfig.getHttpErrorText(402));
	}

	@Test
	public void localConfigSavesToAFileNamedWithoutFolder() throws Exception {
		LocalConfig cfg = new LocalConfig();
		cfg.setThemeName("mango");
		assertTrue(cfg.saveToFile("bare-config.xml"));
		LocalConfig read = new LocalConfig();
		assertTrue(read.loadFromFile("bare-config.xml"));
		assertEquals("mango", read.getThemeName());
	}

	@Test
	public void aDisabledColumnCanBeEnabledAgain() {
		ColumnList cols = new ColumnList();
		cols.addColInfo(new int[] { 0, 1, 2 });
		// Disabling column 1 of three drops the count from 3 to 2. Enabling it again gives 3, with
		// type 1 back at index 1.
		cols.setEnabled(1, false);
		assertEquals(2, cols.getColCount());
		cols.setEnabled(1, true);
		assertEquals(3, cols.getColCount());
		assertEquals(1, cols.getColType(1));
	}

	@Test
	public void sizesPastTheLargestUnitStayInIt() {
		// 2L << 40 bytes is 2048 times 2^30. Gb is the largest unit, so the value stays in Gb.
		assertEquals("2048 Gb", StrUtils.getScaledSizeStr(2L << 40, 0));
	}

	@Test
	public void accountReadsBalanceAndTellsListeners() throws Exception {
		AccountInfo acc = AccountInfo.getInstance();
		final AtomicInteger changes = new AtomicInteger();
		acc.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) { changes.incrementAndGet(); }
		});
		assertTrue(acc.loadFromXML(XMLUtils.parseXmlString("<x version=\"1\"><account authorized=\"1\" uid=\"42\">"
				+ "<uname/><balance>12.50</balance><email>ann@example.org</email></account></x>")));
		assertEquals(42, acc.getUserID());
		assertEquals("", acc.getUserName());
		assertEquals(12.5f, acc.getAccountBalance(), 0.001f);
		assertEquals(1, changes.get());

		// A uid that is not a number reads as 0 and a balance that is not a number as -1, yet the
		// load still returns true.
		assertTrue(acc.loadFromXML(XMLUtils.parseXmlString(
				"<x version=\"1\"><account authorized=\"1\" uid=\"x\"><balance>n/a</balance></account></x>")));
		assertEquals(0, acc.getUserID());
		assertEquals(-1f, acc.getAccountBalance(), 0f);

		// Without the version attribute the load returns false, and the account is then not
		// authorized, even though authorized is 1.
		assertFalse(acc.loadFromXML(XMLUtils.parseXmlString("<x><account authorized=\"1\"/></x>")));
		assertFalse(acc.isAuthorized());
	}

	@Test
	public void entityListShowsTitlesOfItsItems() throws Exception {
		CommonEntityList artists = new CommonEntityList("artist");
		EntityListModel model = new EntityListModel(artists);
		artists.loadFromXML(XMLUtils.parseXmlString("<artists page=\"2\" limit=\"5\" total=\"7\">"
				+ "<artist id=\"5\">Beta Band</artist><artist id=\"9\">Blue Trio</artist></artists>"));
		assertEquals(2, model.getSize());
		assertEquals("Blue Trio", model.getElementAt(1).toString());
		assertEquals(9, ((CommonEntity) model.getElementAt(1)).getID());
		// Total 7 at limit 5 gives 2 pages, while the model holds only the 2 artists of this
		// reply.
		assertEquals(2, artists.getPagesCount());
	}

	@Test
	public void genresSortByTitle() throws Exception {
		GenreList genres = new GenreList();
		genres.loadFromXML(XMLUtils.parseXmlString(
				"<genres><genre id=\"2\" artists=\"3\">Rock</genre><genre id=\"1\">Jazz</genre></genres>"));
		genres.sort();
		assertEquals("Jazz", genres.getItem(0).getTitle());
		// Jazz sorts before Rock. It has no artists attribute, so its item count is 0.
		assertEquals(0, genres.getItem(0).getItemsCount());
	}
}
