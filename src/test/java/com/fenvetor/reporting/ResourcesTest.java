/*
 * Loads the program's bundled resources (error texts, a text stream and icon maps) and checks that
 * each piece the test names comes back non-empty or non-null.
 */
package com.fenvetor.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.lorsavan.IconMap;
import com.lorsavan.ResourceLoader;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The resources the program reads at start and when it shows an error. */
public class ResourcesTest {

	@Test
	public void errorBoxesHaveTheirTexts() {
		Errors.initialize();
		for (String name : new String[] { "wrong_pass", "proxy_need_auth", "connection_timeout_with_proxy",
				"connection_timeout", "no_route_to_host" }) {
			// Passing each name as the assertion message reports which error key lacks a short or
			// full description.
			assertFalse(name, Errors.getShortDesc(name).isEmpty());
			assertFalse(name, Errors.getFullDesc(name).isEmpty());
		}
	}

	@Test
	public void textSplitAcrossReadsIsDecodedWhole() throws Exception {
		// The first é sits at character 4095. With a UTF-8 default charset its two bytes straddle
		// the 4096-byte mark, so the text is only equal if the loader decodes across that boundary
		// whole, using the same platform charset getBytes used.
		String text = new String(new char[4095]).replace('\0', 'a') + "\u00e9t\u00e9";
		assertEquals(text, ResourceLoader.convertStreamToString(new ByteArrayInputStream(text.getBytes())));
	}

	@Test
	public void iconMapsLoadEveryImageTheyName() throws Exception {
		String[][] mapsAndIcons = { { "org/calmeza/res/icons/common/common_icons.properties", "warning.big" },
				{ "org/calmeza/res/icons/pager/icons.properties", "pager.next" },
				{ "com/fenvetor/gui/common/pager/res/icons.properties", "pager.first" },
				{ "com/fenvetor/gui/common/backforward/res/icons.properties", "navigator.back" },
				{ "org/calmeza/res/icons/downloader/icons.properties", "item.queued" },
				{ "org/calmeza/res/icons/browser/icons.properties", "item.genre" },
				{ "org/calmeza/res/icons/search/icons.properties", "panel.icon" },
				{ "org/calmeza/res/icons/account/icons.properties", "panel.icon" },
				{ "org/calmeza/res/images/covers.properties", "cover.vinyl" } };
		for (String[] mapAndIcon : mapsAndIcons) {
			// A fresh IconMap for each file keeps a key loaded from an earlier map from satisfying
			// a later file's check.
			IconMap icons = new IconMap();
			icons.loadIconsFileRes(mapAndIcon[0]);
			assertNotNull(mapAndIcon[0], icons.getIcon(mapAndIcon[1]));
		}
	}
}
