/*
 * Builds JFD-based forms on the Swing thread, finds their components by name with comp, and drives
 * them with clicks and setter calls to check that the handlers each form wires keep related
 * controls in step. Each Swing test wraps its body in onSwingThread, so construction and
 * assertions run on the event thread.
 */
package com.fenvetor.gui.jfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.calmeza.e2e.Program.comp;

import com.fenvetor.gui.common.pager.PagerTBar;
import com.fenvetor.gui.dialogs.ConnectionDlg;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.calmeza.panels.browser.releaselist.TestLayoutFrm;
import org.jdesktop.swingx.JXTable;
import org.junit.Test;

/** Windows built from their forms, with the handlers the forms wire. */
public class FormsTest {

	private static void onSwingThread(final Runnable task) throws Exception {
		// invokeAndWait blocks until the task ends and rethrows its failure wrapped in
		// InvocationTargetException, so a failed assertion inside the task still fails the test.
		SwingUtilities.invokeAndWait(task);
	}

	@Test
	public void missingFormEndsConstruction() {
		try {
			// An anonymous subclass has no matching form file, so construction must throw. fail()
			// throws AssertionError, which the RuntimeException catch lets through.
			new JFDPanel() { };
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains(".jfd"));
		}
	}

	@Test
	public void proxyFieldsFollowTheRadioButtons() throws Exception {
		onSwingThread(new Runnable() {
			public void run() {
				ConnectionDlg dlg = new ConnectionDlg();
				Component root = dlg.getSelf();
				// Starting with the proxy disabled makes the click on useProxyRb a real switch, so
				// the enabled fields prove the handler ran.
				dlg.setProxyEnabled(false);
				((AbstractButton) comp(root, "useProxyRb")).doClick();
				assertTrue(comp(root, "proxyAddrEd").isEnabled());
				assertTrue(comp(root, "proxyPasswordEd").isEnabled());
				((AbstractButton) comp(root, "dontUseProxyRb")).doClick();
				assertFalse(comp(root, "proxyPortEd").isEnabled());
				assertFalse(dlg.isProxyEnabled());
			}
		});
	}

	@Test
	public void pagerComboShowsTheCurrentPageWhenTheCountChanges() throws Exception {
		onSwingThread(new Runnable() {
			public void run() {
				PagerTBar pager = new PagerTBar(5, 2);
				JComboBox<?> pages = (JComboBox<?>) comp(pager.getSelf(), "pagesCmb");
				// init(4, 2) sets four pages with page 2 current, shown as "2 / 4". Shrinking to
				// one page must pull the current page down to 1 and disable firstBtn.
				pager.init(4, 2);
				assertEquals("2 / 4", pages.getSelectedItem());
				pager.setPagesCount(1);
				assertEquals(1, pager.getCurrentPage());
				assertEquals("1 / 1", pages.getSelectedItem());
				assertFalse(comp(pager.getSelf(), "firstBtn").isEnabled());
			}
		});
	}

	@Test
	public void testLayoutButtonChangesRowCount() throws Exception {
		onSwingThread(new Runnable() {
			public void run() {
				TestLayoutFrm frm = new TestLayoutFrm();
				JXTable table = (JXTable) comp(frm.getSelf(), "testTbl");
				// The loop below clicks at most ten times, so the test fails only if every new
				// random count is 4 again.
				assertEquals(4, table.getRowCount());
				// The new count is random from 1 to 21, so it may be 4 again.
				for (int i = 0; i < 10 && table.getRowCount() == 4; i++) {
					((AbstractButton) comp(frm.getSelf(), "testBtn")).doClick();
				}
				assertNotEquals(4, table.getRowCount());
			}
		});
	}
}
