/*
 * Logs in as USER and picks Mango from the Theme menu. It then checks four things: the look and
 * feel class is the Substance Mango one, the item is selected, the tabbed pane has a new UI
 * delegate, and config/config.xml records "mango". Asking the theme manager for "mango" again must
 * keep that class.
 */
package org.calmeza.e2e;

import static org.calmeza.e2e.Program.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.fenvetor.FenveTor;

import java.awt.Component;
import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ThemeE2ETest {

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
		login(USER, PASSWORD);
	}

	@AfterClass
	public static void stopCatalogue() {
		stop();
	}

	@Test
	public void aThemeChosenFromTheMenuIsAppliedAndSaved() throws Exception {
		// This is the delegate from before the switch. A different object afterwards shows that
		// the components were updated for the new look and feel.
		Object tabsUi = onEdt(() -> Program.<JTabbedPane>comp(mainWindow(), "tabbedPane").getUI());
		JMenuItem mango = onEdt(() -> {
			for (Component item : Program.<JMenu>comp(mainWindow(), "themeMenu").getMenuComponents()) {
				if (item instanceof JMenuItem && "Mango".equals(((JMenuItem) item).getText())) return (JMenuItem) item;
			}
			// Fails here, instead of handing null to doClick.
			throw new IllegalStateException("no Mango in Options > Theme");
		});
		edt(() -> mango.doClick());
		assertEquals("org.jvnet.substance.skinpack.SubstanceMangoLookAndFeel", onEdt(() -> UIManager.getLookAndFeel().getClass().getName()));
		assertTrue(onEdt(() -> mango.isSelected()));
		assertNotSame(tabsUi, onEdt(() -> Program.<JTabbedPane>comp(mainWindow(), "tabbedPane").getUI()));
		// Reads the text of the set element named theme.name from the saved file, relative to the
		// working folder.
		assertEquals("mango", XPathFactory.newInstance().newXPath().evaluate("/config/set[@name='theme.name']",
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("config/config.xml"))));
		// asked for again by name, the current theme stays
		assertTrue(onEdt(() -> FenveTor.getCore().getThemeManager().setTheme("mango")));
		assertEquals("org.jvnet.substance.skinpack.SubstanceMangoLookAndFeel", onEdt(() -> UIManager.getLookAndFeel().getClass().getName()));
	}
}
