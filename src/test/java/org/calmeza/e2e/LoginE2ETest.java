/*
 * Runs the login flow in name order on one program, which the class setup starts without logging
 * in. t1 checks when the login window's OK button is enabled, and t2 checks the error box for a
 * wrong password against errors.xml. t3 logs in and checks the tabs and status bar. t4 logs out
 * and in as the second user and checks that the View menu does not grow. t5 opens My Account and
 * alternates logins, using waitForAccount to check that the account panel and the status bar
 * follow each user.
 */
package org.calmeza.e2e;

import static org.calmeza.e2e.Program.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, a refused login, a login, and logouts followed by new logins: one program, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginE2ETest {

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
	}

	@AfterClass
	public static void stopCatalogue() {
		stop();
	}

	@Test
	public void t1_startOpensLoginWithOkOnlyWhenBothFieldsAreFilled() throws Exception {
		waitFor("the login window, connected", () -> comp(window("loginEd"), "loginEd").isEnabled());
		// The login window must be a frame, not a dialog.
		assertTrue(onEdt(() -> window("loginEd") instanceof JFrame));
		// Expected: empty false, e-mail only false, both filled true, and false once the e-mail is
		// just a space, so blank text counts as empty.
		assertEquals(Arrays.asList(false, false, true, false), onEdt(() -> {
			Window w = window("loginEd");
			AbstractButton ok = comp(w, "okBtn");
			JTextComponent email = comp(w, "loginEd"), password = comp(w, "passwordEd");
			boolean empty = ok.isEnabled();
			email.setText(USER);
			boolean emailOnly = ok.isEnabled();
			password.setText("x");
			boolean both = ok.isEnabled();
			email.setText(" ");
			return Arrays.asList(empty, emailOnly, both, ok.isEnabled());
		}));
	}

	@Test
	public void t2_wrongPasswordShowsTheErrorBoxAndNoMainWindow() throws Exception {
		enterLogin(USER, "wrong");
		waitFor("the error box", () -> errorBox() != null);
		Window box = onEdt(() -> errorBox());
		// Both texts come from the wrong_pass entry in errors.xml on the classpath.
		assertEquals(errorText("wrong_pass", "short"), onEdt(() -> text(comp(box, "messageLbl"))));
		assertEquals(errorText("wrong_pass", "full"), onEdt(() -> text(comp(box, "descriptionTxt"))));
		assertNull(onEdt(() -> mainWindow()));
		edt(() -> Program.<AbstractButton>comp(box, "okBtn").doClick());
		// Clicking OK must close the box and bring back a usable login window.
		waitFor("the login window, ready again", () -> errorBox() == null && comp(window("loginEd"), "loginEd").isEnabled());
	}

	@Test
	public void t3_loginOpensTheMainWindowWithTabsAndStatus() throws Exception {
		login(USER, PASSWORD);
		// Three tabs at first; My Account is only reached later through the Browser's My Downloads
		// link.
		assertEquals(Arrays.asList("Browser", "Search", "Downloader"), onEdt(() -> tabTitles()));
		String balance = data("/catalogue/users/user[@email='" + USER + "']/@balance");
		// The status bar shows the balance exactly as written in the catalogue XML.
		waitFor("the balance " + balance, () -> text(comp(mainWindow(), "trafficLbl")).equals(balance));
		// Nothing has been downloaded yet, so all four counts are zero.
		assertTrue(onEdt(() -> text(comp(comp(mainWindow(), "statusBar"), "statusLbl")))
				.startsWith("Active: 0  Queued: 0  Completed: 0  Failed: 0  Speed: "));
	}

	@Test
	public void t4_aLoginAfterLogoutKeepsOneViewMenuItemAPanel() throws Exception {
		// The count taken before logout must be the same after the next login.
		int viewItems = onEdt(() -> Program.<JMenu>comp(mainWindow(), "viewMenu").getItemCount());
		edt(() -> Program.<AbstractButton>comp(mainWindow(), "logoutIt").doClick());
		waitFor("the login window after logout", () -> mainWindow() == null && window("loginEd") != null);
		login(POOR, POOR_PASSWORD);
		assertEquals(viewItems, (int) onEdt(() -> Program.<JMenu>comp(mainWindow(), "viewMenu").getItemCount()));
		assertEquals(Arrays.asList("Browser", "Search", "Downloader"), onEdt(() -> tabTitles()));
	}

	@Test
	public void t5_myAccountAndTheStatusBarFollowEachNewLogin() throws Exception {
		// Opens My Account for POOR, the user still logged in from t4.
		edt(() -> Program.<AbstractButton>comp(tab("Browser"), "myDownloadsLnk").doClick());
		waitForAccount(POOR);
		// Each pass logs out, logs in as the next user and waits for that user's account, so the
		// panel has to follow every change.
		for (String[] user : new String[][] { { USER, PASSWORD }, { POOR, POOR_PASSWORD } }) {
			edt(() -> Program.<AbstractButton>comp(mainWindow(), "logoutIt").doClick());
			waitFor("the login window after logout", () -> mainWindow() == null && window("loginEd") != null);
			login(user[0], user[1]);
			waitForAccount(user[0]);
		}
	}

	/** My Account shows the user's e-mail, balance and history, and the status bar the balance. */
	static void waitForAccount(String email) throws Exception {
		String user = "/catalogue/users/user[@email='" + email + "']";
		String balance = data(user + "/@balance");
		// The history must show one row per order element in the file.
		int orders = dataList(user + "/order").size();
		waitFor("the account of " + email, () -> text(comp(tab("My Account"), "loginEmailLbl")).equals(email)
				&& text(comp(tab("My Account"), "balanceLbl")).equals(balance) && text(comp(mainWindow(), "trafficLbl")).equals(balance)
				&& column(trackTable(tab("My Account")), "Title").size() == orders);
	}
}
