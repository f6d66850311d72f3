package org.calmeza.e2e;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.calmeza.Main;
import org.calmeza.models.ReleaseInfo;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.TreeTableModel;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Starts the catalogue stand-in on a free port and the program as it starts itself (Main.main with
 * the Base64 config URL), then finds the program's windows and named components and waits on them.
 * Every look at Swing runs on the event thread.
 */
public final class Program {
	public static final String USER = "demo@example.com", PASSWORD = "demo123", POOR = "poor@example.com", POOR_PASSWORD = "broke";
	static final File ROOT = new File(System.getProperty("basedir"));
	static String base;
	private static Process catalogue;

	/** Starts the stand-in on a free port and the program against it, in a cleared working folder. */
	public static void start() throws Exception {
		clearWorkingFolder();
		startCatalogue(freePort());
		startProgram(base + "/config");
	}

	/** The program's own folders under the working folder go, and the browser's log, so each class starts afresh. */
	public static void clearWorkingFolder() throws IOException {
		for (String dir : new String[] { "config", "cache", "downloads" }) deleteTree(new File(dir).toPath());
		new File(System.getenv("BROWSER_LOG")).delete();
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	/** Starts the stand-in on that port, with the data folder given or its own. */
	public static void startCatalogue(int port, String... dataDir) throws Exception {
		base = "http://127.0.0.1:" + port;
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/catalogue/CatalogueServer.java", Integer.toString(port)));
		command.addAll(Arrays.asList(dataDir));
		catalogue = new ProcessBuilder(command).directory(ROOT)
				.redirectErrorStream(true).redirectOutput(new File("catalogue-" + port + ".log")).start();
		long end = System.currentTimeMillis() + 30000;
		while (get("/config") == null) {
			if (System.currentTimeMillis() > end || !catalogue.isAlive()) fail("catalogue stand-in did not start on " + base);
			Thread.sleep(100);
		}
	}

	public static void startProgram(String configUrl) throws Exception {
		System.setProperty("remote_config_url",
				Base64.getEncoder().encodeToString(configUrl.getBytes(StandardCharsets.UTF_8)));
		Main.main(new String[0]);
	}

	/**
	 * A proxy on a free port that passes each connection on to the stand-in (which answers
	 * proxy-form requests) and its replies back at about 32 KB a second, so a download runs for
	 * seconds.
	 */
	public static int slowProxy() throws IOException {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		int port = Integer.parseInt(base.replaceAll(".*:", ""));
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept(), upstream = new Socket("127.0.0.1", port);
					pipe(client, upstream, false);
					pipe(upstream, client, true);
				}
			} catch (IOException e) {
				// the test's JVM ends
			}
		});
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	/** Copies from one socket to the other until either closes, then closes both. */
	private static void pipe(Socket from, Socket to, boolean slow) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[4096];
			try (Socket a = from; Socket b = to) {
				for (int n; (n = from.getInputStream().read(buf)) > 0;) {
					to.getOutputStream().write(buf, 0, n);
					if (slow) Thread.sleep(125);
				}
			} catch (Exception e) {
				// the other side closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public static void stop() {
		if (catalogue != null) catalogue.destroy();
	}

	/** The stand-in's reply body, or null when it does not answer 200. */
	public static byte[] get(String path) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			if (c.getResponseCode() != 200) return null;
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
				return out.toByteArray();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** What the web-browser stand-in has recorded so far ($BROWSER_LOG), folders included. */
	public static String browserLog() throws IOException {
		File log = new File(System.getenv("BROWSER_LOG"));
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** A value from the stand-in's data file. */
	public static String data(String xpath) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(xpath, catalogueXml());
	}

	/** The texts of the nodes that match, in file order. */
	public static List<String> dataList(String xpath) throws Exception {
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, catalogueXml(), XPathConstants.NODESET);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++) texts.add(nodes.item(i).getTextContent().trim());
		return texts;
	}

	/** The short or full text of a named error in the program's errors.xml. */
	public static String errorText(String name, String part) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate("/errors/err[@name='" + name + "']/" + part,
				DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(Program.class.getResourceAsStream("/com/fenvetor/reporting/errors.xml")));
	}

	private static Document catalogueXml() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(ROOT, "stubs/catalogue/catalogue.xml"));
	}

	public static <T> T onEdt(Callable<T> task) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) return task.call();
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) throw error.get();
		return result.get();
	}

	public static void edt(Runnable task) throws Exception {
		onEdt(() -> {
			task.run();
			return null;
		});
	}

	/** Polls the condition on the event thread for up to 30 s; a throwing condition counts as not met. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		Exception last = null;
		while (System.currentTimeMillis() < end) {
			try {
				if (Boolean.TRUE.equals(onEdt(condition))) return;
				last = null;
			} catch (Exception e) {
				last = e;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what + (last == null ? "" : " (" + last + ")")
				+ "; windows shown: " + onEdt(() -> {
					List<String> titles = new ArrayList<String>();
					for (Window w : Window.getWindows()) {
						if (w.isShowing()) titles.add(w.getClass().getSimpleName() + " " + title(w));
					}
					return titles;
				}));
	}

	private static String title(Window w) {
		return w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle()
				: w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : "";
	}

	/** The first component of that name under root, menu items included; null when there is none. */
	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Component root, String name) {
		if (name.equals(root.getName())) return (T) root;
		Component[] kids = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
				: root instanceof Container ? ((Container) root).getComponents() : new Component[0];
		for (Component kid : kids) {
			T found = find(kid, name);
			if (found != null) return found;
		}
		return null;
	}

	/** Like find, but a missing component is an error. */
	public static <T extends Component> T comp(Component root, String name) {
		T c = find(root, name);
		if (c == null) throw new IllegalStateException("no component " + name + " in " + root.getClass().getSimpleName());
		return c;
	}

	/** The shown window holding a component of that name, or null. */
	public static Window window(String componentName) {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && find(w, componentName) != null) return w;
		}
		return null;
	}

	/** The shown error box (ErrorMessageDlg), or null. */
	public static Window errorBox() {
		return window("descriptionTxt");
	}

	public static Window mainWindow() {
		return window("tabbedPane");
	}

	/** The panel shown in the main window's tab of that title. */
	public static Component tab(String title) {
		JTabbedPane tabs = comp(mainWindow(), "tabbedPane");
		int i = tabs.indexOfTab(title);
		if (i < 0) throw new IllegalStateException("no tab " + title);
		return tabs.getComponentAt(i);
	}

	public static List<String> tabTitles() {
		JTabbedPane tabs = comp(mainWindow(), "tabbedPane");
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTitleAt(i));
		return titles;
	}

	/** The text a person reads on a label, button or text component (HTML stripped to its words). */
	public static String text(Component c) throws Exception {
		if (c instanceof JLabel) return ((JLabel) c).getText();
		if (c instanceof AbstractButton) return ((AbstractButton) c).getText();
		JTextComponent t = (JTextComponent) c;
		return t.getDocument().getText(0, t.getDocument().getLength()).trim().replaceAll("\\s+", " ");
	}

	/** The track list under root: the one in a scroll pane where a track list also holds an album's. */
	public static JTable trackTable(Component root) {
		Component scroll = find(root, "trackListScrl");
		return comp(scroll != null ? scroll : root, "trackListTbl");
	}

	/** The cells of the column with that header, in the order shown. */
	public static List<String> column(JTable table, String header) {
		List<String> cells = new ArrayList<String>();
		int col = table.getColumnModel().getColumnIndex(header);
		for (int row = 0; row < table.getRowCount(); row++) cells.add(String.valueOf(table.getValueAt(row, col)));
		return cells;
	}

	public static List<String> sorted(List<String> l) {
		List<String> s = new ArrayList<String>(l);
		Collections.sort(s);
		return s;
	}

	/** Clicks the shown component of that name later on the event thread, as a button that opens a modal dialog needs. */
	public static void clickLater(String name) {
		SwingUtilities.invokeLater(() -> Program.<AbstractButton>comp(window(name), name).doClick());
	}

	/** The titles of the albums in the Browser's chart, in the order shown. */
	public static List<String> chartAlbums() {
		ListModel<?> m = Program.<JList<?>>comp(tab("Browser"), "releaseLst").getModel();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < m.getSize(); i++) titles.add(((ReleaseInfo) m.getElementAt(i)).getTitle());
		return titles;
	}

	/** The downloader's status line in the main window's status bar. */
	public static String status() throws Exception {
		return text(comp(comp(mainWindow(), "statusBar"), "statusLbl"));
	}

	/** Each group of the downloader's list, followed by the list of its downloads. */
	public static List<String> downloads() {
		TreeTableModel m = Program.<JXTreeTable>comp(tab("Downloader"), "downloadsLst").getTreeTableModel();
		List<String> rows = new ArrayList<String>();
		for (int g = 0; g < m.getChildCount(m.getRoot()); g++) {
			Object group = m.getChild(m.getRoot(), g);
			List<String> items = new ArrayList<String>();
			for (int i = 0; i < m.getChildCount(group); i++) items.add(String.valueOf(m.getValueAt(m.getChild(group, i), 0)));
			rows.add(String.valueOf(m.getValueAt(group, 0)));
			rows.add(items.toString());
		}
		return rows;
	}

	/** Waits for the login window to be ready, fills it in and clicks OK. */
	public static void enterLogin(String user, String password) throws Exception {
		waitFor("the login window, ready", () -> comp(window("loginEd"), "loginEd").isEnabled());
		edt(() -> {
			Window w = window("loginEd");
			Program.<JTextComponent>comp(w, "loginEd").setText(user);
			Program.<JTextComponent>comp(w, "passwordEd").setText(password);
			Program.<AbstractButton>comp(w, "okBtn").doClick();
		});
	}

	public static void login(String user, String password) throws Exception {
		enterLogin(user, password);
		waitFor("the main window", () -> mainWindow() != null && window("loginEd") == null);
	}

	public static void deleteTree(Path dir) throws IOException {
		if (!Files.exists(dir)) return;
		List<Path> paths = new ArrayList<Path>();
		try (java.util.stream.Stream<Path> s = Files.walk(dir)) {
			s.forEach(paths::add);
		}
		Collections.reverse(paths);
		for (Path p : paths) Files.delete(p);
	}
}
